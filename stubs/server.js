// Z stub: a stand-in replacement of the service's HTTP API (what ZApi.kt calls), for running the app here.
// State is in memory, loaded from seed.json next to this file at start; nothing is saved.
// Usage: node stubs/server.js [port]  (else env PORT, else 8787); env Z_ACCESS_TTL_SEC = access token lifetime.
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const { URL } = require('url');

const PORT = Number(process.argv[2] || process.env.PORT || 8787);
const ACCESS_TTL_MS = Number(process.env.Z_ACCESS_TTL_SEC || 86400) * 1000;
const TICKET_TTL_MS = 15 * 60 * 1000;
const db = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
db.presence ??= {}; // userId -> last posted presence
db.themes ??= {}; // userId -> { theme, client }

const accessTokens = new Map(); // token -> { userId, exp, launcher? }
const refreshTokens = new Map(); // token -> userId
const tickets = new Map(); // ticket -> { size, fileName, exp }
const streams = new Map(); // channelId -> Set of open SSE responses
const CHUNK = crypto.randomBytes(64 * 1024);
const PRESENCE = ['ONLINE', 'AWAY', 'BUSY', 'INVISIBLE', 'OFFLINE'];
const VISIBLE = ['ONLINE', 'AWAY', 'BUSY'];

// ---------- helpers ----------

// Throws an error that handle() turns into `status` + {error: message, ...extra}.
const fail = (status, message, extra) => { throw Object.assign(new Error(message), { status, extra }); };
const nowIso = () => new Date().toISOString();
const newId = (prefix) => `${prefix}-${crypto.randomBytes(5).toString('hex')}`;
const newToken = () => crypto.randomBytes(24).toString('base64url');
const lc = (s) => String(s ?? '').trim().toLowerCase();
const str = (v, name) => (typeof v === 'string' ? v : fail(400, `Поле ${name} должно быть строкой`));
const byNewest = (a, b) => (a.createdAt < b.createdAt ? 1 : -1);

const userById = (id) => db.users.find((u) => u.id === id);
const userByName = (name) => db.users.find((u) => lc(u.username) === lc(name));
const userBySlug = (slug) => db.users.find((u) => lc(u.profileSlug) === lc(slug));
const gameById = (id) => db.games.find((g) => g.id === id);
const gameBySlug = (slug) => db.games.find((g) => g.slug === slug);
const owns = (u, gameId) => u.games.includes(gameId);

const findVersion = (id) => db.games.flatMap((game) => game.versions.map((version) => ({ game, version })))
  .find((x) => x.version.id === id);

function presenceOf(u) {
  const p = db.presence[u.id];
  const online = !!p && VISIBLE.includes(p.presenceStatus);
  return { online, playingTitle: online ? p.playingTitle || null : null };
}

function notify(userId, title, body, href) {
  db.notifications.push({ id: newId('n'), userId, title, body, href, read: false, createdAt: nowIso() });
}

function addTx(userId, amount, kind, note) {
  db.transactions.push({ id: newId('t'), userId, amount, kind, note, createdAt: nowIso() });
}

const nameOf = (u) => u.displayName || u.username;

// ---------- DTOs ----------

const pick = (o, keys) => Object.fromEntries(keys.split(' ').map((k) => [k, o[k] ?? null]));
const publicUser = (u) => pick(u, 'id username email role balance avatarUrl');
const profileDto = (u) => pick(u, 'id username avatarUrl displayName profileSlug bio statusText presenceStatus');
const friendDto = (u) => ({ ...pick(u, 'id username displayName profileSlug statusText avatarUrl'), ...presenceOf(u) });
function chatUser(u) {
  const p = presenceOf(u);
  return { ...pick(u, 'id username avatarUrl'), presenceStatus: p.online ? u.presenceStatus : 'OFFLINE', playingTitle: p.playingTitle };
}
const messageDto = (m) => ({ id: m.id, body: m.body, createdAt: m.createdAt, user: chatUser(userById(m.userId)) });
const withoutUserId = ({ userId, ...rest }) => rest;

// ---------- auth ----------

function issueAccess(userId, extra) {
  const token = newToken();
  accessTokens.set(token, { userId, exp: Date.now() + ACCESS_TTL_MS, ...extra });
  return token;
}

function issuePair(userId) {
  const refreshToken = newToken();
  refreshTokens.set(refreshToken, userId);
  return { accessToken: issueAccess(userId), refreshToken };
}

function authUser(req) {
  const m = /^Bearer\s+(\S+)$/i.exec(req.headers.authorization || '');
  if (!m) fail(401, 'Требуется авторизация');
  const entry = accessTokens.get(m[1]);
  if (!entry || entry.exp <= Date.now()) fail(401, 'Токен недействителен или истёк');
  return userById(entry.userId);
}

// ---------- per-user state ----------

function themeState(u) {
  if (!db.themes[u.id]) db.themes[u.id] = { theme: { ...db.defaultTheme }, client: { ...db.defaultClient } };
  return db.themes[u.id];
}

// Copies the known, non-null keys of patch into target.
function merge(target, defaults, patch) {
  for (const [k, v] of Object.entries(patch)) if (k in defaults && v !== null) target[k] = v;
}

function memberChannel(u, channelId) {
  const ch = db.channels.find((c) => c.id === channelId) || fail(404, 'Канал не найден');
  if (!ch.members.includes(u.id)) fail(403, 'Нет доступа к каналу');
  return ch;
}

const lastActivity = (ch) => db.messages.findLast((m) => m.channelId === ch.id)?.createdAt || ch.createdAt || '';

// ---------- responses ----------

function head(req, res, status, headers) {
  console.log(`${req.method} ${req.url} ${status}`);
  res.writeHead(status, headers);
}

function sendJson(req, res, status, obj) {
  const body = JSON.stringify(obj);
  head(req, res, status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}

// Streams exactly `size` generated bytes.
function sendBytes(req, res, size, fileName) {
  const type = 'application/vnd.android.package-archive';
  head(req, res, 200, { 'Content-Type': type, 'Content-Length': size, 'Content-Disposition': `attachment; filename="${fileName}"` });
  let left = size;
  const pump = () => {
    while (left > 0) {
      const n = Math.min(left, CHUNK.length);
      left -= n;
      if (!res.write(n === CHUNK.length ? CHUNK : CHUNK.subarray(0, n))) return res.once('drain', pump);
    }
    res.end();
  };
  pump();
}

function openStream(req, res, channelId) {
  head(req, res, 200, { 'Content-Type': 'text/event-stream', 'Cache-Control': 'no-cache', Connection: 'keep-alive' });
  res.write(': connected\n\n');
  if (!streams.has(channelId)) streams.set(channelId, new Set());
  streams.get(channelId).add(res);
  const ping = setInterval(() => res.write(': ping\n\n'), 25000);
  res.on('close', () => {
    clearInterval(ping);
    streams.get(channelId).delete(res);
  });
}

function pushMessage(channelId, message) {
  const frame = `event: message\ndata: ${JSON.stringify(message)}\n\n`;
  for (const res of streams.get(channelId) || []) res.write(frame);
}

// ---------- routes ----------
// Each entry: [method, path pattern, needs auth, handler({ req, res, user, params, body, query })].
// A handler returns the JSON for a 200 answer, or undefined when it wrote the response itself.

const routes = [
  ['POST', '/api/auth/token', false, ({ body }) => {
    const login = lc(body.login);
    const u = login && db.users.find((x) => lc(x.username) === login || lc(x.email) === login);
    if (!u || typeof body.password !== 'string' || body.password !== u.password) fail(401, 'Неверный логин или пароль');
    if (u.totp) {
      if (body.totpCode == null || body.totpCode === '') return { needTotp: true };
      if (String(body.totpCode).trim() !== u.totp) fail(401, 'Неверный код подтверждения', { needTotp: true });
    }
    return issuePair(u.id);
  }],

  ['POST', '/api/auth/refresh', false, ({ body }) => {
    const userId = refreshTokens.get(body.refreshToken);
    if (!userId) fail(401, 'Недействительный refresh-токен');
    refreshTokens.delete(body.refreshToken);
    return issuePair(userId);
  }],

  ['GET', '/api/auth/me', true, ({ user }) => ({ user: publicUser(user) })],

  ['GET', '/api/wallet', true, ({ user }) => ({ balance: user.balance, currency: 'RUB' })],

  ['GET', '/api/store', true, ({ query }) => {
    const q = lc(query.get('q'));
    const hit = (g) => [g.title, g.slug, g.description].some((s) => lc(s).includes(q));
    return { games: q ? db.games.filter(hit) : db.games };
  }],

  ['GET', '/api/library', true, ({ user }) => ({ games: db.games.filter((g) => owns(user, g.id)) })],

  ['GET', '/api/games/slug/:slug', true, ({ params }) => ({
    game: gameBySlug(params.slug) || fail(404, 'Игра не найдена'),
  })],

  ['POST', '/api/store/buy/:gameId', true, ({ user, params }) => {
    const game = gameById(params.gameId) || fail(404, 'Игра не найдена');
    if (owns(user, game.id)) fail(409, 'Игра уже есть в библиотеке');
    if (user.balance < game.priceZc) fail(402, `Недостаточно средств: нужно ${game.priceZc}, на счёте ${user.balance}`);
    user.balance -= game.priceZc;
    user.games.push(game.id);
    addTx(user.id, -game.priceZc, 'purchase', `Покупка: ${game.title}`);
    notify(user.id, 'Покупка', `${game.title} добавлена в библиотеку`, `/games/${game.slug}`);
    return { ok: true, balance: user.balance };
  }],

  ['POST', '/api/versions/:versionId/ticket', true, ({ user, params }) => {
    const found = findVersion(params.versionId) || fail(404, 'Версия не найдена');
    if (!owns(user, found.game.id)) fail(403, 'Игра не куплена');
    const ticket = newToken();
    const { fileSize, fileName } = found.version;
    tickets.set(ticket, { size: fileSize, fileName, exp: Date.now() + TICKET_TTL_MS });
    return { downloadUrl: `/dl/${ticket}`, version: found.version };
  }],

  ['GET', '/dl/app/:fileName', false, ({ req, res, params }) => {
    const latest = db.androidLatest;
    if (params.fileName !== latest.fileName) fail(404, 'Файл не найден');
    sendBytes(req, res, latest.sizeBytes, latest.fileName);
  }],

  ['GET', '/dl/:ticket', false, ({ req, res, params }) => {
    const t = tickets.get(params.ticket);
    if (!t || t.exp <= Date.now()) fail(404, 'Ссылка на скачивание недействительна');
    sendBytes(req, res, t.size, t.fileName);
  }],

  ['POST', '/api/auth/launcher/session', true, ({ req, user, body }) => {
    const header = req.headers['x-z-launcher'];
    const slug = header || body.slug;
    if (!slug) fail(400, 'Не указан slug игры');
    const game = gameBySlug(slug);
    if (!game || !owns(user, game.id)) fail(403, 'Игра не куплена');
    return { accessToken: issueAccess(user.id, { launcher: slug }) };
  }],

  ['GET', '/api/launcher/android-latest', false, () => {
    const { version, versionCode, fileName, sizeBytes } = db.androidLatest;
    return { version, versionCode, fileName, url: `/dl/app/${encodeURIComponent(fileName)}`, sizeBytes };
  }],

  ['GET', '/api/friends', true, ({ user }) => {
    const mine = db.friendships.filter((f) => f.from === user.id || f.to === user.id);
    return {
      friends: mine.filter((f) => f.status === 'accepted')
        .map((f) => friendDto(userById(f.from === user.id ? f.to : f.from))),
      pending: mine.filter((f) => f.status === 'pending' && f.to === user.id)
        .map((f) => ({ id: f.id, from: { id: f.from, username: userById(f.from).username } })),
    };
  }],

  ['GET', '/api/friends/search', true, ({ user, query }) => {
    const q = lc(query.get('q'));
    if (!q) return { results: [] };
    const results = db.users
      .filter((u) => u.id !== user.id && [u.username, u.displayName, u.profileSlug].some((s) => lc(s).includes(q)))
      .slice(0, 20)
      .map((u) => ({
        ...pick(u, 'id username displayName profileSlug avatarUrl statusText'),
        online: presenceOf(u).online,
        sharedGames: u.games.filter((g) => owns(user, g)).length,
      }));
    return { results };
  }],

  ['POST', '/api/friends', true, ({ user, body }) => {
    let target;
    if (body.username != null) target = userByName(str(body.username, 'username'));
    else if (body.profileSlug != null) target = userBySlug(str(body.profileSlug, 'profileSlug'));
    else fail(400, 'Укажите username или profileSlug');
    if (!target) fail(404, 'Пользователь не найден');
    if (target.id === user.id) fail(400, 'Нельзя добавить в друзья себя');
    const pair = [user.id, target.id];
    const existing = db.friendships.find((f) => pair.includes(f.from) && pair.includes(f.to));
    if (existing) fail(409, existing.status === 'accepted' ? 'Вы уже друзья' : 'Заявка уже отправлена');
    db.friendships.push({ id: newId('f'), from: user.id, to: target.id, status: 'pending', createdAt: nowIso() });
    notify(target.id, 'Заявка в друзья', `${nameOf(user)} хочет добавить вас в друзья`, '/friends');
    return { ok: true };
  }],

  ['POST', '/api/friends/:id/accept', true, ({ user, params }) => {
    const f = db.friendships.find((x) => x.id === params.id) || fail(404, 'Заявка не найдена');
    if (f.to !== user.id) fail(403, 'Эта заявка адресована не вам');
    if (f.status === 'accepted') fail(409, 'Вы уже друзья');
    f.status = 'accepted';
    notify(f.from, 'Заявка принята', `${nameOf(user)} теперь у вас в друзьях`, '/friends');
    return { ok: true };
  }],

  ['GET', '/api/theme', true, ({ user }) => themeState(user)],

  ['PUT', '/api/theme', true, ({ user, body }) => {
    if (body.theme == null && body.client == null) fail(400, 'Нужен theme или client');
    const state = themeState(user);
    if (body.theme != null) merge(state.theme, db.defaultTheme, body.theme);
    if (body.client != null) merge(state.client, db.defaultClient, body.client);
    return state;
  }],

  ['GET', '/api/account', true, ({ user }) => ({
    account: pick(user, 'id username email balance'),
    transactions: db.transactions.filter((t) => t.userId === user.id).sort(byNewest).map(withoutUserId),
  })],

  ['POST', '/api/wallet/redeem', true, ({ user, body }) => {
    const input = lc(str(body.code, 'code'));
    if (!input) fail(400, 'Введите код');
    const code = db.codes.find((c) => lc(c.code) === input) || fail(404, 'Код не найден');
    if (code.usedBy) fail(400, 'Код уже использован');
    const game = code.gameId ? gameById(code.gameId) : null;
    if (game && owns(user, game.id)) fail(409, 'Эта игра уже есть в библиотеке');
    const amountZc = code.amountZc || 0;
    if (game) user.games.push(game.id);
    user.balance += amountZc;
    Object.assign(code, { usedBy: user.id, usedAt: nowIso() });
    addTx(user.id, amountZc, 'redeem', `Код ${code.code}: ${code.label}`);
    const out = { ok: true, balance: user.balance, amountZc, label: code.label };
    if (game) out.game = pick(game, 'id slug title');
    return out;
  }],

  ['GET', '/api/profile', true, ({ user }) => ({ user: profileDto(user) })],

  ['PATCH', '/api/profile', true, ({ user, body }) => {
    const patch = {};
    for (const k of ['displayName', 'profileSlug', 'bio', 'statusText', 'presenceStatus']) {
      if (body[k] != null) patch[k] = str(body[k], k).trim();
    }
    if (patch.profileSlug !== undefined) {
      const other = userBySlug(patch.profileSlug);
      if (other && other.id !== user.id) fail(409, 'Этот адрес профиля уже занят');
    }
    if (patch.presenceStatus !== undefined) {
      patch.presenceStatus = patch.presenceStatus.toUpperCase();
      if (!patch.presenceStatus) delete patch.presenceStatus;
      else if (!PRESENCE.includes(patch.presenceStatus)) fail(400, 'Неизвестный статус присутствия');
    }
    Object.assign(user, patch);
    if (patch.presenceStatus && db.presence[user.id]) db.presence[user.id].presenceStatus = patch.presenceStatus;
    return { user: profileDto(user) };
  }],

  ['POST', '/api/presence', true, ({ user, body }) => {
    const status = (body.presenceStatus ? str(body.presenceStatus, 'presenceStatus') : 'ONLINE').toUpperCase();
    if (!PRESENCE.includes(status)) fail(400, 'Неизвестный статус присутствия');
    const playingSlug = body.playingSlug || null;
    const playingTitle = body.playingTitle || (playingSlug && gameBySlug(playingSlug)?.title) || null;
    db.presence[user.id] = { presenceStatus: status, playingSlug, playingTitle, at: nowIso() };
    user.presenceStatus = status;
    if (body.statusText != null) user.statusText = str(body.statusText, 'statusText');
    return { ok: true };
  }],

  ['GET', '/api/dm', true, ({ user }) => {
    const dms = db.channels
      .filter((c) => c.members.includes(user.id))
      .sort((a, b) => (lastActivity(a) < lastActivity(b) ? 1 : -1))
      .map((c) => ({ channelId: c.id, other: chatUser(userById(c.members.find((m) => m !== user.id))) }));
    return { dms };
  }],

  ['POST', '/api/dm', true, ({ user, body }) => {
    const other = userByName(str(body.username, 'username')) || fail(404, 'Пользователь не найден');
    if (other.id === user.id) fail(400, 'Нельзя открыть чат с собой');
    const found = db.channels.find((c) => c.members.includes(user.id) && c.members.includes(other.id));
    if (found) return { channelId: found.id };
    const ch = { id: newId('dm'), members: [user.id, other.id], createdAt: nowIso() };
    db.channels.push(ch);
    return { channelId: ch.id };
  }],

  ['GET', '/api/channels/:id/messages', true, ({ user, params }) => {
    const ch = memberChannel(user, params.id);
    return { messages: db.messages.filter((m) => m.channelId === ch.id).map(messageDto) };
  }],

  ['POST', '/api/channels/:id/messages', true, ({ user, params, body }) => {
    const ch = memberChannel(user, params.id);
    const text = str(body.body, 'body').trim();
    if (!text) fail(400, 'Пустое сообщение');
    const msg = { id: newId('m'), channelId: ch.id, userId: user.id, body: text, createdAt: nowIso() };
    db.messages.push(msg);
    const message = messageDto(msg);
    pushMessage(ch.id, message);
    for (const m of ch.members) {
      if (m !== user.id) notify(m, `Сообщение от ${nameOf(user)}`, text.slice(0, 120), `/dm/${ch.id}`);
    }
    return { message };
  }],

  ['GET', '/api/channels/:id/stream', true, ({ req, res, user, params }) => {
    openStream(req, res, memberChannel(user, params.id).id);
  }],

  ['GET', '/api/notifications', true, ({ user }) => {
    const mine = db.notifications.filter((n) => n.userId === user.id);
    return { items: [...mine].sort(byNewest).map(withoutUserId), unread: mine.filter((n) => !n.read).length };
  }],

  ['POST', '/api/notifications', true, ({ user, body }) => {
    const mine = db.notifications.filter((n) => n.userId === user.id);
    if (body.markAllRead === true) mine.forEach((n) => { n.read = true; });
    else if (body.id != null) (mine.find((n) => n.id === body.id) || fail(404, 'Уведомление не найдено')).read = true;
    else fail(400, 'Нужен markAllRead или id');
    return { ok: true, unread: mine.filter((n) => !n.read).length };
  }],
].map(([method, pattern, auth, handler]) => {
  const names = [];
  const source = pattern.replace(/:(\w+)/g, (_, name) => { names.push(name); return '([^/]+)'; });
  return { method, regex: new RegExp(`^${source}$`), names, auth, handler };
});

// ---------- server ----------

async function parseBody(req) {
  if (!['POST', 'PUT', 'PATCH'].includes(req.method)) return {};
  let raw = '';
  req.setEncoding('utf8');
  for await (const chunk of req) {
    raw += chunk;
  }
  raw = raw.trim();
  if (!raw) return {};
  let body;
  try { body = JSON.parse(raw); } catch { fail(400, 'Некорректный JSON'); }
  if (typeof body !== 'object' || body === null || Array.isArray(body)) fail(400, 'Ожидался JSON-объект');
  return body;
}

function match(pathname, method) {
  for (const r of routes) {
    const m = r.method === method && r.regex.exec(pathname);
    if (!m) continue;
    const params = {};
    try {
      r.names.forEach((name, i) => { params[name] = decodeURIComponent(m[i + 1]); });
    } catch { fail(400, 'Некорректный путь'); }
    return { route: r, params };
  }
  fail(404, 'Маршрут не найден');
}

async function handle(req, res) {
  try {
    const url = new URL(req.url, 'http://stub.local');
    const { route, params } = match(url.pathname, req.method);
    const body = await parseBody(req);
    const user = route.auth ? authUser(req) : null;
    const out = await route.handler({ req, res, user, params, body, query: url.searchParams });
    if (out !== undefined) sendJson(req, res, 200, out);
  } catch (e) {
    if (res.headersSent) return res.destroy();
    if (e.status) return sendJson(req, res, e.status, { error: e.message, ...e.extra });
    console.error(e);
    sendJson(req, res, 500, { error: 'Внутренняя ошибка заглушки' });
  }
}

http.createServer(handle).listen(PORT, '127.0.0.1', () => {
  console.log(`Z stub listening on http://127.0.0.1:${PORT}`);
});
