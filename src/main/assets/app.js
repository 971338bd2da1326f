'use strict';

const $ = (id) => document.getElementById(id);
const pending = new Map();
let nextId = 1;
let user = null;
let openReport = null;
let polling = 0;

// One bridge call; window.hisleepReply settles it by id.
function call(type, payload) {
  return new Promise((resolve, reject) => {
    const id = nextId++;
    pending.set(id, { resolve, reject });
    HisleepNative.send(id, type, JSON.stringify(payload || {}));
  });
}

window.hisleepReply = (id, response) => {
  const waiting = pending.get(id);
  if (!waiting) return;
  pending.delete(id);
  if (response && response.message !== undefined) waiting.reject(response);
  else waiting.resolve(response ? response.value : undefined);
};

function show(id, text) { $(id).textContent = text || ''; }
function failed(id) { return (error) => show(id, error && error.message ? error.message : '操作失败，请重试。'); }
function clock(minutes) { return String(Math.floor(minutes / 60)).padStart(2, '0') + ':' + String(minutes % 60).padStart(2, '0'); }
function minutes(text) { const [h, m] = text.split(':').map(Number); return h * 60 + m; }
function length(seconds) {
  const total = Math.round(Number(seconds) || 0);
  const h = Math.floor(total / 3600), m = Math.floor(total % 3600 / 60), s = total % 60;
  return (h ? h + ' 小时 ' : '') + (h || m ? m + ' 分 ' : '') + s + ' 秒';
}
function when(value) { const date = new Date(value); return isNaN(date) ? '' : date.toLocaleString('zh-CN', { hour12: false }); }
function button(text, action, quiet) {
  const item = document.createElement('button');
  item.textContent = text;
  if (quiet) item.className = 'quiet';
  item.addEventListener('click', action);
  return item;
}
function entry(text, detail, ...buttons) {
  const item = document.createElement('li');
  const label = document.createElement('span');
  label.textContent = text + ' ';
  const small = document.createElement('small');
  small.textContent = detail;
  label.appendChild(small);
  item.appendChild(label);
  const actions = document.createElement('span');
  buttons.forEach((one) => actions.appendChild(one));
  item.appendChild(actions);
  return item;
}

// Account
async function account() {
  try {
    const value = await call('account');
    signedIn(value && value.user ? value.user : null);
  } catch (error) {
    signedIn(null);
    show('sign-in-message', error.message);
  }
}

function signedIn(value) {
  user = value;
  $('signed-out').hidden = !!user;
  $('signed-in').hidden = !user;
  if (!user) {
    clearInterval(polling);
    polling = 0;
    return;
  }
  show('account-email', user.email);
  refresh();
  if (!polling) polling = setInterval(() => { if (!document.hidden) status(); }, 1000);
}

async function signIn(type) {
  show('sign-in-message', '');
  try {
    const value = await call(type, { email: $('email').value, password: $('password').value });
    $('password').value = '';
    signedIn(value.user);
  } catch (error) {
    show('sign-in-message', error.message);
  }
}

$('sign-in').addEventListener('submit', (event) => { event.preventDefault(); signIn('login'); });
$('register').addEventListener('click', () => signIn('register'));
$('logout').addEventListener('click', () => call('logout').then(() => {
  $('records').textContent = '';
  closeReport();
  signedIn(null);
}, failed('files-message')));

// Recording
async function status() {
  try {
    const value = await call('sleep-status');
    if (value.active) {
      show('sleep-status', (value.paused ? '已暂停：' : '正在录音：') + length(value.seconds)
        + (value.message ? '（' + value.message + '）' : ''));
    } else {
      show('sleep-status', value.armed ? '作息录音已开启，等待设定时间。' : '未在录音。');
    }
    $('sleep-start').disabled = !!value.active;
    $('sleep-stop').disabled = !value.active;
  } catch (error) {
    show('sleep-status', error.message);
  }
}

$('sleep-start').addEventListener('click', () => call('sleep-start').then(status, failed('sleep-status')));
$('sleep-stop').addEventListener('click', () => call('sleep-stop').then(() => setTimeout(refresh, 500), failed('sleep-status')));

// Schedule
function schedule(value) {
  $('schedule-enabled').checked = value.enabled;
  $('schedule-start').value = clock(value.start);
  $('schedule-end').value = clock(value.end);
  $('location-enabled').checked = value.location;
  $('exact-settings').hidden = value.exactAlarms;
  $('background-settings').hidden = !value.batteryOptimized;
}

function settings() { return call('sleep-settings').then(schedule, failed('schedule-message')); }

$('schedule-save').addEventListener('click', () => {
  show('schedule-message', '');
  call('save-sleep-settings', {
    enabled: $('schedule-enabled').checked,
    start: minutes($('schedule-start').value),
    end: minutes($('schedule-end').value),
  }).then((value) => { schedule(value); show('schedule-message', '作息已保存。'); status(); }, failed('schedule-message'));
});
$('location-enabled').addEventListener('change', () => {
  call('save-sleep-settings', { kind: 'location', enabled: $('location-enabled').checked })
    .then(schedule, (error) => { failed('schedule-message')(error); settings(); });
});
$('exact-settings').addEventListener('click', () => call('sleep-exact-settings'));
$('background-settings').addEventListener('click', () => call('sleep-background-settings', { target: 'battery' }));

// This phone's recordings
async function files() {
  try {
    const list = await call('sleep-files');
    const target = $('files');
    target.textContent = '';
    show('files-message', list.length ? '' : '还没有本机录音。');
    list.forEach((file) => {
      const state = file.active ? '录音中' : file.uploading ? '上传中' : file.uploaded ? '已上传'
        : file.queued ? '等待上传' : file.complete ? '未上传' : '未完成';
      const id = { id: file.id };
      const act = (type) => () => call(type, id).then(files, failed('files-message'));
      const buttons = [button('回听', () => call('play-local', id).catch(failed('files-message')), true)];
      if (!file.uploaded && !file.active) buttons.push(button('上传', act('sleep-sync'), true));
      if (!file.active && !file.uploading) buttons.push(button('删除', act('sleep-delete'), true));
      target.appendChild(entry(when(file.at), length(file.duration) + ' · ' + state, ...buttons));
    });
  } catch (error) {
    show('files-message', error.message);
  }
}

$('sync-all').addEventListener('click', () => call('sleep-sync-all').then((value) => {
  show('files-message', value.count ? '已加入上传：' + value.count + ' 条' : '没有需要上传的录音。');
  files();
}, failed('files-message')));

// Cloud records and reports
function records(list) {
  const target = $('records');
  target.textContent = '';
  show('records-message', list.length ? '' : '还没有云端记录。');
  list.forEach((record) => {
    const item = entry(when(record.recorded_at), length(record.duration) + ' · ' + (record.status || ''),
      button('查看', () => report(record), true));
    target.appendChild(item);
  });
}

async function cloud() {
  try {
    const list = await call('records');
    records(list);
    if (user) call('save-report-cache', { user: { id: user.id }, list }).catch(() => {});
  } catch (error) {
    show('records-message', error.message);
  }
}

function drawReport(value) {
  const target = $('events');
  target.textContent = '';
  const events = value.sleepEvents || value.events || [];
  show('report-message', events.length ? '' : '这段记录没有声音事件。');
  events.forEach((event) => {
    const span = { id: value.id, start: event.start, length: Math.min(60, Math.max(1, event.end - event.start)) };
    target.appendChild(entry(event.label + ' ' + length(event.start), event.evidence,
      button('播放', () => call('play', span).catch(failed('report-message')), true)));
  });
}

function drawLevels(bins) {
  const target = $('levels');
  target.textContent = '';
  const values = (bins || []).map((bin) => Number(typeof bin === 'object' ? bin.level : bin) || 0);
  const top = Math.max(1, ...values);
  values.forEach((level) => {
    const bar = document.createElement('div');
    bar.style.height = Math.round(100 * level / top) + '%';
    target.appendChild(bar);
  });
}

async function report(record) {
  openReport = record.id;
  $('records-view').hidden = true;
  $('report-view').hidden = false;
  show('report-title', '睡眠报告 ' + when(record.recorded_at));
  $('events').textContent = '';
  $('levels').textContent = '';
  try {
    const cached = await (await fetch('/history-cache/' + record.id + '.json')).json();
    if (cached && openReport === record.id) drawReport(cached);
  } catch (ignored) {}
  try {
    const value = await call('report', { id: record.id });
    if (openReport !== record.id) return;
    drawReport(value);
    const levels = await call('sleep-levels', { id: record.id, revision: String(value.revision) });
    if (openReport === record.id) drawLevels(levels.bins);
  } catch (error) {
    if (openReport === record.id) show('report-message', error.message);
  }
}

function closeReport() {
  openReport = null;
  $('report-view').hidden = true;
  $('records-view').hidden = false;
}
$('report-close').addEventListener('click', closeReport);

// Audio
window.hisleepAudio = (state) => {
  const names = { loading: '加载中…', playing: '正在播放', paused: '已暂停', finished: '播放完毕', error: '无法播放', idle: '' };
  $('audio-bar').hidden = state === 'idle';
  show('audio-state', names[state] !== undefined ? names[state] : state);
  $('audio-toggle').textContent = state === 'paused' ? '继续' : '暂停';
  if (state === 'loading' || state === 'idle') $('audio-progress').value = 0;
};
window.hisleepProgress = (fraction) => { $('audio-progress').value = fraction; };
$('audio-toggle').addEventListener('click', () => call('toggleAudio'));
$('audio-stop').addEventListener('click', () => call('stopAudio'));

// Updates
window.hisleepUpdate = (state, canUpdate) => {
  show('update-state', state);
  $('update').disabled = !!canUpdate;
};
$('update').addEventListener('click', () => call('update'));

// Back and resume
window.hisleepBack = () => {
  if (openReport) closeReport();
  else call('close');
};
window.hisleepResume = () => { if (user) refresh(); };

function refresh() {
  status();
  settings();
  files();
  cloud();
}

// Start: the cached home data at once, then the account.
(async () => {
  call('version').then((value) => show('version', 'v' + value), () => {});
  try {
    const cached = await (await fetch('/report-cache.json')).json();
    if (cached && Array.isArray(cached.list)) records(cached.list);
  } catch (ignored) {}
  account();
})();
