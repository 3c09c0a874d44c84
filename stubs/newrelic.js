// Stand-in for New Relic's deployments API, for local runs and tests only: takes the form POST of a
// deployment with an x-api-key header, answers 201 and keeps it; refuses a request without the key
// with 403. GET lists what it has taken, as JSON.
const http = require('http');

const port = Number(process.env.NEWRELIC_PORT || 8020);
const deployments = [];

http.createServer((req, res) => {
  let text = '';
  req.on('data', (chunk) => { text += chunk; });
  req.on('end', () => {
    if (req.method === 'GET') {
      res.writeHead(200, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify(deployments));
    } else if (!req.headers['x-api-key']) {
      res.writeHead(403);
      res.end('Missing x-api-key header');
    } else {
      deployments.push({ apiKey: req.headers['x-api-key'], ...Object.fromEntries(new URLSearchParams(text)) });
      res.writeHead(201, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify({ deployment: deployments.length }));
    }
  });
}).listen(port);
