// Stand-in for the home server (the real one commands the X10 devices and is not rebuilt here).
// It keeps modules, scenarios and events in memory, commands nothing, and answers the REST shapes
// that RequestTaskDevices and the model parsers use.
// Usage: node stubs/home-server.js [port] [home.json]
//   port 0 takes a free port; the port in use is printed as "listening <port>".
//   home.json (optional) holds {"modules": [..], "scenarios": [..], "events": [..]} to start with.
'use strict';
const http = require('http');
const fs = require('fs');
const crypto = require('crypto');

const home = { modules: [], scenarios: [], events: [] };
if (process.argv[3]) {
  Object.assign(home, JSON.parse(fs.readFileSync(process.argv[3], 'utf8')));
}
const MODULE_FIELDS = ['type', 'description', 'state', 'brightness'];

// A scenario that the app's parser could not read back is refused, as a server keeps its contract.
function unreadable(kind, o) {
  if (kind !== 'scenarios') return null;
  const missing = ['icon', 'description', 'modules'].filter((field) => o[field] === undefined);
  if (!missing.length && !(Array.isArray(o.modules) && o.modules.every((m) => m && m.module !== undefined))) {
    missing.push('modules[].module');
  }
  return missing.length ? [400, { message: 'scenario needs ' + missing.join(', ') }] : null;
}

function send(res, code, body) {
  const text = JSON.stringify(body);
  res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}

// Modules are addressed by house and unit (/modules/A/3), scenarios and events by _id (/events/<id>/).
function finder(kind, key) {
  if (kind === 'modules') {
    return (m) => m.house === key[0] && m.unit === key[1];
  }
  return (o) => o._id === key[0];
}

function handle(req, body) {
  const parts = new URL(req.url, 'http://localhost').pathname.split('/').filter(Boolean).map(decodeURIComponent);
  if (parts.length === 0) {
    return req.method === 'GET' ? [200, home] : [405, { message: 'only GET here' }];
  }
  const kind = parts[0];
  const list = home[kind];
  if (!list) {
    return [404, { message: 'unknown resource ' + kind }];
  }
  const key = parts.slice(1);
  const found = key.length ? list.find(finder(kind, key)) : undefined;

  if (req.method === 'GET') {
    if (!key.length) return [200, list];
    return found ? [200, found] : [404, { message: 'not found: ' + key.join('/') }];
  }
  if (req.method === 'POST' && !key.length) {
    if (kind === 'modules') {
      if (body.house === undefined || body.unit === undefined) {
        return [400, { message: 'house and unit are required' }];
      }
      if (list.find(finder(kind, [body.house, body.unit]))) {
        return [400, { message: 'module ' + body.house + body.unit + ' exists' }];
      }
    }
    const created = Object.assign({}, body, { _id: crypto.randomBytes(12).toString('hex') });
    const refused = unreadable(kind, created);
    if (refused) return refused;
    list.push(created);
    return [200, created];
  }
  if (req.method === 'PUT' && key.length) {
    if (!found) return [404, { message: 'not found: ' + key.join('/') }];
    const updated = Object.assign({}, found);
    for (const field of Object.keys(body)) {
      if (field === '_id' || (kind === 'modules' && !MODULE_FIELDS.includes(field))) continue;
      updated[field] = body[field];
    }
    const refused = unreadable(kind, updated);
    if (refused) return refused;
    Object.assign(found, updated);
    return [200, found];
  }
  if (req.method === 'DELETE' && key.length) {
    const before = list.length;
    home[kind] = list.filter((o) => !finder(kind, key)(o));
    return [200, { ok: 1, n: before - home[kind].length }];
  }
  return [405, { message: req.method + ' not allowed on ' + req.url }];
}

const server = http.createServer((req, res) => {
  let data = '';
  req.on('data', (chunk) => { data += chunk; });
  req.on('end', () => {
    let body;
    try {
      body = data ? JSON.parse(data) : {};
    } catch (e) {
      return send(res, 400, { message: 'invalid JSON' });
    }
    const [code, answer] = handle(req, body);
    console.log(req.method + ' ' + req.url + ' ' + data + ' -> ' + code);
    send(res, code, answer);
  });
});
server.listen(Number(process.argv[2] || 3000), () => {
  console.log('listening ' + server.address().port);
});
