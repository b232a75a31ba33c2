// Stand-in for the fleet server the app talks to (REST under /api, socket.io, uploaded images under
// /assets) plus a small dispatcher console (/dispatcher/*) and test hooks (/__state, /__reset).
// Works on an in-memory copy of the seed data in ../data; uploads go to a temp dir.
const http = require('http'), fs = require('fs'), os = require('os'), path = require('path'), crypto = require('crypto');

const DATA = path.join(__dirname, '..', 'data');
const UPLOADS = fs.mkdtempSync(path.join(os.tmpdir(), 'fleet-stub-uploads-'));
const load = (f) => JSON.parse(fs.readFileSync(path.join(DATA, f), 'utf8'));
const REQUEST_TYPES = load('request-types.json');
const JOB_STATUS = { 5: 'Approved', 6: 'Started', 7: 'Completed' };
const DEST_STATUS = { 0: 'Ongoing', 1: 'Completed', 6: 'Arrived', 7: 'Arrived' };
const DEST_DEFAULTS = {
  description: null, pick_up_address: null, pick_up_place_id: null, pick_up_lat: null, pick_up_lng: null,
  schedule_at: null, actual_end_at: null, actual_departure: null, created_by: 'dispatcher', updated_by: null,
  is_deleted: 0, deleted_at: null, deleted_by: null, odometer: null, remarks: null, no_of_copies: 0,
  start_odometer: null, end_odometer: null, total_distance_traveled: null, receiver_name: null,
  receiver_image_url: null, files: [], deliveryReciepts: [],
};

let state, fileSeq = 1000;
function reset() {
  const jobs = load('jobs.json');
  jobs.forEach((j) => { j.destinations = j.destinations.map((d) => destination(j, d)); });
  state = { jobs, offices: load('offices.json'), vpnAccounts: load('vpn-accounts.json'),
    tokens: {}, destinationRequests: [], routePaths: [], socketEvents: [] };
  fs.rmSync(UPLOADS, { recursive: true, force: true });
  fs.cpSync(path.join(DATA, 'uploads'), UPLOADS, { recursive: true });
}

function now() {
  const d = new Date(), p = (n) => String(n).padStart(2, '0');
  return `${d.getFullYear()}-${p(d.getMonth() + 1)}-${p(d.getDate())} ${p(d.getHours())}:${p(d.getMinutes())}:${p(d.getSeconds())}`;
}

function destination(job, d) {
  return { ...DEST_DEFAULTS, files: [], deliveryReciepts: [], created_at: job.created_at, updated_at: job.updated_at,
    ...d, job_id: job.id, status_name: DEST_STATUS[d.status] || 'N/A' };
}

// The job as find-by-code returns it: cancelled destinations left out.
const jobView = (j) => ({ ...j, destinations: j.destinations.filter((d) => !d.is_deleted) });

function setJobStatus(j, status) { j.status = status; j.status_name = JOB_STATUS[status]; j.updated_at = now(); }
function setDestStatus(d, status) { d.status = status; d.status_name = DEST_STATUS[status]; d.updated_at = now(); }

class HttpError extends Error { constructor(status, message) { super(message); this.status = status; } }
const fail = (status, message) => { throw new HttpError(status, message); };
const ok = (message, data) => ({ status: 200, message, data });

function findJob(id) {
  const j = state.jobs.find((x) => x.id === Number(id) && !x.is_deleted);
  return j || fail(404, `Job ${id} not found`);
}
function findDest(jobId, destId) {
  const j = findJob(jobId);
  const d = j.destinations.find((x) => x.id === Number(destId) && !x.is_deleted);
  return [j, d || fail(404, `Destination ${destId} not found`)];
}
const nextDestId = () => Math.max(0, ...state.jobs.flatMap((j) => j.destinations.map((d) => d.id)),
  ...state.destinationRequests.map((r) => r.destination.id)) + 1;

// multipart/form-data over Buffers: text parts become fields, parts with a filename (or named "files") become files.
function multipart(buf, contentType) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(contentType) || fail(400, 'multipart boundary missing');
  const delim = Buffer.from('--' + (m[1] || m[2]).trim());
  const fields = {}, files = [];
  let i = buf.indexOf(delim);
  while (i >= 0 && buf.toString('latin1', i + delim.length, i + delim.length + 2) !== '--') {
    const headEnd = buf.indexOf('\r\n\r\n', i);
    const next = headEnd < 0 ? -1 : buf.indexOf(delim, headEnd + 4);
    if (next < 0) break;
    const head = buf.toString('utf8', i + delim.length + 2, headEnd);
    let body = buf.subarray(headEnd + 4, next - 2);
    const name = (/name="([^"]*)"/i.exec(head) || [])[1];
    const filename = /filename="([^"]*)"/i.exec(head);
    if (filename || name === 'files') {
      files.push({ name, filename: filename ? filename[1] : 'upload', data: body,
        mimetype: (/content-type:\s*([^\s;]+)/i.exec(head) || [])[1] || 'application/octet-stream' });
    } else {
      fields[name] = body.toString('utf8');
    }
    i = next;
  }
  return { fields, files };
}

// Stores uploaded files in the temp dir and returns them in the file shape JobsParser reads.
function store(files, destId) {
  return files.map((f) => {
    const ext = path.extname(f.filename) || (f.mimetype === 'image/png' ? '.png' : '.jpg');
    const uuid = crypto.randomUUID(), filename = uuid + ext;
    fs.writeFileSync(path.join(UPLOADS, filename), f.data);
    const file = { id: ++fileSeq, uuid, filename, originalname: f.filename,
      size: String(f.data.length), url: '/uploads/' + filename, thumbnail_url: '/uploads/' + filename,
      mimetype: f.mimetype, type: f.mimetype.startsWith('image/') ? 'image' : 'file' };
    if (destId) file._pivot_destination_id = destId;
    return file;
  });
}

function odometer(req, id, which) {
  const j = findJob(id), f = req.fields, odo = Number(f.odometer) || 0;
  if (which === 'starting') {
    if (j.status !== 5) fail(400, `Job ${j.code} is not waiting to start (status ${j.status})`);
    Object.assign(j, { start_odometer: odo, started_by: f.started_by, start_remarks: f.remarks,
      actual_start_at: f.actual_start_at || now(), started_by_file: store(req.files) });
    setJobStatus(j, 6);
  } else {
    if (j.status !== 6) fail(400, `Job ${j.code} is not started (status ${j.status})`);
    Object.assign(j, { end_odometer: odo, end_by: f.started_by, end_remarks: f.remarks, actual_end_at: f.actual_end_at || now(),
      last_destination_id: Number(f.last_destination_id), end_by_file: store(req.files),
      total_distance_traveled: Math.max(0, odo - j.start_odometer) });
    setJobStatus(j, 7);
  }
  j.current_odometer = Math.max(j.current_odometer, odo);
  return ok(`Job ${j.code} ${which === 'starting' ? 'started' : 'completed'}`, jobView(j));
}

function destinationAction(req, jobId, destId, action) {
  const [j, d] = findDest(jobId, destId), f = req.fields;
  const arrived = d.status === 6 || d.status === 7;
  if (action !== 'add-photo' && j.status !== 6) fail(400, `Job ${j.code} is not started`);
  if (action === 'auto-arrive') {
    if (d.status === 0) {
      Object.assign(d, { actual_end_at: f.actual_end_at || now(), is_auto: Number(f.is_auto || 0), start_odometer: j.current_odometer });
      if (f.lat !== undefined) Object.assign(d, { arrival_lat: Number(f.lat), arrival_lng: Number(f.lon) });
      setDestStatus(d, 6);
    }
  } else if (action === 'auto-complete') {
    if (d.status === 0) fail(400, `${d.name} has not been arrived at`);
    if (arrived) { d.actual_departure = f.actual_departure || now(); d.is_auto_depart = Number(f.is_auto || 0); setDestStatus(d, 1); }
  } else if (action === 'details') {
    if (d.status === 0) fail(400, `${d.name} has not been arrived at`);
    Object.assign(d, { odometer: Math.round(Number(f.odometer) || 0), end_odometer: Math.round(Number(f.odometer) || 0), remarks: f.remarks });
    d.files.push(...store(req.files, d.id));
    j.current_odometer = Math.max(j.current_odometer, Number(f.odometer) || 0);
  } else if (action === 'add-photo') {
    d.files.push(...store(req.files, d.id));
  } else {
    const drs = JSON.parse(f.delivered_drs || '{}');
    const mark = (no, status, completed, remarks) => d.deliveryReciepts.filter((r) => r.tracking_no === no)
      .forEach((r) => Object.assign(r, { delivery_status: status, status_completed: completed, remarks }));
    (drs.dr_items || []).forEach((no) => mark(no, 1, 'Delivered', 'delivered'));
    (drs.refused_dr_items || []).forEach((r) => mark(r.tracking_no, 2, 'Refused', r.remarks));
    Object.assign(d, { receiver_name: f.receiver_name, received_date: f.received_date, collection_uid: f.collection_uid });
    const signature = store(req.files, d.id)[0];
    if (signature) d.receiver_image_url = signature.url;
  }
  d.updated_at = now();
  return ok(`${action} saved for ${d.name}`, d);
}

function addDestination(req, jobId) {
  const j = findJob(jobId), b = req.body;
  if (j.status !== 6) fail(400, `Job ${j.code} is not started`);
  const type = REQUEST_TYPES[b.request_type] || 'Others';
  const d = destination(j, { id: nextDestId(), name: b.name, account_code: b.account_code || null,
    drop_off_address: b.drop_off_address, drop_off_place_id: b.drop_off_place_id, drop_off_lat: Number(b.drop_off_lat),
    drop_off_lng: Number(b.drop_off_lng), status: 0, request_type: Number(b.request_type), request_type_name: type,
    requestType: { name: type }, created_at: now(), updated_at: now() });
  if (Number(b.request_type) === 8) {
    j.destinations.push(d);
    return ok('Meal destination added', d);
  }
  const request = { id: state.destinationRequests.length + 1, job_id: j.id, status: 'pending', destination: d };
  state.destinationRequests.push(request);
  return ok('Destination request sent for approval', request);
}

function cancelDestination(jobId, destId) {
  const [, d] = findDest(jobId, destId);
  if (d.status !== 0) fail(400, `${d.name} can no longer be cancelled`);
  Object.assign(d, { is_deleted: 1, deleted_at: now(), updated_at: now() });
  return ok(`${d.name} cancelled`, d);
}

// Dispatcher console: approve pending destination requests (by request_id, or all of a job_id).
function approveDestination(req) {
  const p = req.params;
  const pending = state.destinationRequests.filter((r) => r.status === 'pending' &&
    (p.request_id ? r.id === Number(p.request_id) : r.job_id === Number(p.job_id)));
  if (!pending.length) fail(404, 'No pending destination request');
  pending.forEach((r) => {
    findJob(r.job_id).destinations.push(r.destination);
    r.status = 'approved';
    emit('update_destination_request', { job_id: r.job_id, destination_id: r.destination.id, message: `${r.destination.name} approved` });
  });
  return ok('Destination request approved', pending);
}

function cancelJob(req) {
  const j = findJob(req.params.job_id);
  Object.assign(j, { is_deleted: 1, deleted_at: now(), updated_at: now() });
  emit('cancel_job', { job_id: j.id, job_code: j.code });
  return ok(`Job ${j.code} cancelled`, { job_id: j.id });
}

function vpnAccounts(req) {
  const q = (req.params.searchText || '').toLowerCase(), size = Number(req.params.pageSize) || 75;
  return state.vpnAccounts.filter((a) => `${a.Name} ${a.AccountCode}`.toLowerCase().includes(q)).slice(0, size);
}

function findByCode(req) {
  const j = state.jobs.find((x) => x.code === req.params.code && !x.is_deleted);
  return { status: 200, data: jobView(j || fail(404, `Job ${req.params.code} not found`)) };
}

function updateToken(req) {
  const j = state.jobs.find((x) => x.code === req.params.job_code) || fail(404, `Job ${req.params.job_code} not found`);
  state.tokens[j.code] = req.params.token;
  return ok('Token updated');
}

function updateRoutePath(req, jobId) {
  const j = findJob(jobId);
  j.route_path = req.body.s3_url;
  state.routePaths.push({ job_id: j.id, s3_url: req.body.s3_url, at: now() });
  return ok('Route path updated');
}

function asset(req, res, name) {
  const file = path.join(UPLOADS, name);
  if (!fs.existsSync(file)) fail(404, `${name} not found`);
  const ext = path.extname(name).toLowerCase();
  res.writeHead(200, { 'Content-Type': { '.png': 'image/png', '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg' }[ext] || 'application/octet-stream' });
  res.end(fs.readFileSync(file));
}

const routes = [
  ['GET', /^\/api\/jobs\/find-by-code$/, findByCode],
  ['GET', /^\/api\/firebase\/updateToken$/, updateToken],
  ['POST', /^\/api\/jobs\/(\d+)\/set-(starting|ending)-odometer$/, odometer],
  ['POST', /^\/api\/jobs\/(\d+)\/destination\/add$/, addDestination],
  ['PUT', /^\/api\/jobs\/(\d+)\/destination\/(\d+)\/cancel$/, (req, a, b) => cancelDestination(a, b)],
  ['POST', /^\/api\/jobs\/(\d+)\/destination\/(\d+)\/(auto-arrive|auto-complete|details|add-photo|receiver-signature)$/, destinationAction],
  ['POST', /^\/api\/jobs\/(\d+)\/update-route-path$/, updateRoutePath],
  ['GET', /^\/api\/app\/offices$/, () => ({ status: 200, data: state.offices })],
  ['GET', /^\/api\/vpn-accounts$/, vpnAccounts],
  ['GET', /^\/assets\/uploads\/([\w.-]+)$/, null],
  ['POST', /^\/dispatcher\/approve-destination$/, approveDestination],
  ['POST', /^\/dispatcher\/cancel-job$/, cancelJob],
  ['GET', /^\/__state$/, () => state],
  ['POST', /^\/__reset$/, () => { reset(); return ok('Seed data reloaded'); }],
];

function handle(req, res, raw) {
  const url = new URL(req.url, 'http://localhost');
  const route = routes.find(([m, re]) => m === req.method && re.test(url.pathname));
  const send = (code, body) => { res.writeHead(code, { 'Content-Type': 'application/json' }); res.end(JSON.stringify(body)); };
  try {
    if (!route) fail(404, `${req.method} ${url.pathname} not found`);
    const args = route[1].exec(url.pathname).slice(1);
    if (!route[2]) return asset(req, res, ...args);
    const type = req.headers['content-type'] || '';
    req.fields = {}; req.files = []; req.body = {};
    if (type.startsWith('multipart/form-data')) Object.assign(req, multipart(raw, type));
    else if (type.startsWith('application/json') && raw.length) {
      try { req.body = JSON.parse(raw.toString('utf8')); } catch (e) { fail(400, 'Invalid JSON body'); }
    }
    req.params = { ...Object.fromEntries(url.searchParams), ...req.body, ...req.fields };
    send(200, route[2](req, ...args));
  } catch (e) {
    if (!(e instanceof HttpError)) console.error(e);
    send(e.status || 500, { status: e.status || 500, message: e.message });
  }
}

function emit(event, data) {
  state.socketEvents.push({ direction: 'out', event, data, at: now() });
  io.emit(event, data);
}

reset();
const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    console.log(`${now()} ${req.method} ${req.url}`);
    handle(req, res, Buffer.concat(chunks));
  });
});
const io = require('socket.io')(server, { serveClient: false });
io.on('connection', (socket) => {
  ['job_update_destination_android', 'sync_job_logs'].forEach((event) => socket.on(event, (data) => {
    state.socketEvents.push({ direction: 'in', event, data, at: now() });
  }));
});
['SIGTERM', 'SIGINT'].forEach((s) => process.on(s, () => { fs.rmSync(UPLOADS, { recursive: true, force: true }); process.exit(0); }));
const PORT = Number(process.env.PORT) || 3000;
server.listen(PORT, '127.0.0.1', () => console.log(`fleet stub on http://127.0.0.1:${PORT}, uploads in ${UPLOADS}`));
