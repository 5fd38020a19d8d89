// Stand-in for the weather service (api.openweathermap.org, current weather) that GetWeatherTask
// asks. It answers /data/2.5/weather?q=<city>,<country> from cities.json beside this file, in
// metric units, and 404 for a city it does not hold. The app reaches it as its HTTP proxy:
// start the JVM with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>; no app code changes.
// Usage: node stubs/weather-server.js [port]   (port 0 takes a free one; prints "listening <port>")
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const cities = JSON.parse(fs.readFileSync(path.join(__dirname, 'cities.json'), 'utf8'));

const server = http.createServer((req, res) => {
  // Through a proxy the request line holds the whole URL; asked directly, only the path.
  const url = new URL(req.url, 'http://api.openweathermap.org');
  const query = (url.searchParams.get('q') || '').toLowerCase();
  const city = cities[query];
  let code = 200;
  let body;
  if (url.pathname !== '/data/2.5/weather') {
    code = 404;
    body = { cod: '404', message: 'Internal error' };
  } else if (!city) {
    code = 404;
    body = { cod: '404', message: 'city not found' };
  } else {
    body = Object.assign({ name: query.split(',')[0], cod: 200 }, city);
  }
  console.log('GET ' + url.pathname + '?q=' + query + ' -> ' + code);
  const text = JSON.stringify(body);
  res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
});
server.listen(Number(process.argv[2] || 3001), () => {
  console.log('listening ' + server.address().port);
});
