#!/usr/bin/env bash
# Starts the stand-ins in stubs/ on this machine (DynamoDB, SES, CodeDeploy, New Relic), points the
# back end at them through the environment, runs the given command, and stops them after it.
cd "$(dirname "$0")/.."
[ -d stubs/node_modules ] || (cd stubs && npm ci --no-audit --no-fund) || exit 1

export AWS_ACCESS_KEY_ID=${AWS_ACCESS_KEY_ID:-local} AWS_SECRET_ACCESS_KEY=${AWS_SECRET_ACCESS_KEY:-local}
export DYNAMODB_ENDPOINT=http://localhost:8000 SES_ENDPOINT=http://localhost:8005
export CODEDEPLOY_ENDPOINT=http://localhost:8010 NEWRELIC_API_URL=http://localhost:8020/deployments.xml
export NEWRELIC_API_KEY=${NEWRELIC_API_KEY:-local-key} CODEDEPLOY_DATA=${CODEDEPLOY_DATA:-stubs/deployments.json}

stubs/node_modules/.bin/dynalite --port 8000 --createTableMs 0 & pids=$!
stubs/node_modules/.bin/aws-ses-v2-local --port 8005 > /dev/null & pids="$pids $!"
node stubs/codedeploy.js & pids="$pids $!"
node stubs/newrelic.js & pids="$pids $!"
trap 'kill $pids 2>/dev/null' EXIT
for port in 8000 8005 8010 8020; do
  timeout 30 bash -c "until (echo > /dev/tcp/localhost/$port) 2>/dev/null; do sleep 0.2; done" || exit 1
done
"$@"
