// Stand-in for AWS CodeDeploy, for local runs and tests only: answers, over the AWS JSON protocol,
// the three calls the back end makes (ListDeploymentGroups, ListDeployments, GetDeployment).
// Deployments are read on every call from the JSON file named by CODEDEPLOY_DATA (default
// stubs/deployments.json): a list of {id, application, group, status, createTime, revision}.
const fs = require('fs');
const http = require('http');

const port = Number(process.env.CODEDEPLOY_PORT || 8010);
const dataFile = process.env.CODEDEPLOY_DATA || `${__dirname}/deployments.json`;

function fail(type, message) {
  return { status: 400, body: { __type: type, message } };
}

function readDeployments() {
  return JSON.parse(fs.readFileSync(dataFile, 'utf8'));
}

function ofApplication(request) {
  const deployments = readDeployments()
    .filter((deployment) => deployment.application === request.applicationName);
  if (!deployments.length) throw fail('ApplicationDoesNotExistException', `No application named ${request.applicationName}`);
  return deployments;
}

const operations = {
  ListDeploymentGroups: (request) => ({
    applicationName: request.applicationName,
    deploymentGroups: [...new Set(ofApplication(request).map((deployment) => deployment.group))],
  }),
  ListDeployments: (request) => {
    const range = request.createTimeRange || {};
    return {
      deployments: ofApplication(request).filter((deployment) => {
        const createTime = Date.parse(deployment.createTime) / 1000;
        return (!request.deploymentGroupName || deployment.group === request.deploymentGroupName) &&
          (!request.includeOnlyStatuses || request.includeOnlyStatuses.includes(deployment.status)) &&
          (range.start === undefined || createTime >= range.start) &&
          (range.end === undefined || createTime <= range.end);
      }).map((deployment) => deployment.id),
    };
  },
  GetDeployment: (request) => {
    const deployment = readDeployments().find((d) => d.id === request.deploymentId);
    if (!deployment) throw fail('DeploymentDoesNotExistException', `No deployment ${request.deploymentId}`);
    return {
      deploymentInfo: {
        deploymentId: deployment.id,
        applicationName: deployment.application,
        deploymentGroupName: deployment.group,
        status: deployment.status,
        createTime: Date.parse(deployment.createTime) / 1000,
        revision: deployment.revision,
      },
    };
  },
};

http.createServer((req, res) => {
  let text = '';
  req.on('data', (chunk) => { text += chunk; });
  req.on('end', () => {
    const operation = operations[String(req.headers['x-amz-target']).split('.')[1]];
    let answer;
    try {
      answer = operation ? { status: 200, body: operation(JSON.parse(text || '{}')) }
        : fail('UnknownOperationException', `Unknown operation ${req.headers['x-amz-target']}`);
    } catch (error) {
      answer = error.status ? error : { status: 500, body: { __type: 'InternalFailure', message: String(error) } };
    }
    res.writeHead(answer.status, { 'Content-Type': 'application/x-amz-json-1.1' });
    res.end(JSON.stringify(answer.body));
  });
}).listen(port);
