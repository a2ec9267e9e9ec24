#!/usr/bin/env python3
"""Stand-in for the game's HTTP server (API.php?action=...), for trying the app here.

Not the real server: python3's standard library only, its games, teams, missions and messages
from data.json beside it, and what the app changes (sessions, answers, uploads, given minutes,
read marks, trail logs) kept in memory until it stops. It serves the pictures of pictures/ and
the uploads by the paths its replies give.

    python3 stubs/server.py PORT      # listens on 127.0.0.1:PORT
"""
import json
import os
import secrets
import sys
import threading
import time
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)

STARTED = datetime.now()
LOCK = threading.Lock()
sessions = {}  # user_name -> session_id
done = {}  # (team_px, m_id) -> {"d_progress", "d_answer", "d_fail_count", "photo", "video", "time"}
bonus = {}  # team_px -> seconds given or received
uploads = {}  # path -> bytes
photos = []  # {"d_photo", "team_px", "m_title", "share_all_team"}, newest last
read = {}  # midx -> set of team_px that read it
trail = []  # (user_name, lat, lng, time)


def user(name):
    return next((u for u in DATA["users"] if u["user_name"] == name), None)


def game(g_id):
    return next((g for g in DATA["games"] if g["g_id"] == g_id), None)


def crowd_name(ig_id):
    return next((c["ig_name"] for c in DATA["crowds"] if c["ig_id"] == ig_id), "")


def begin(g):
    return STARTED + timedelta(minutes=g["begins_in_minutes"])


def end(g):
    return begin(g) + timedelta(hours=g["g_last_hour"], minutes=g["g_last_minute"])


def reward(text):
    """Points and seconds that a reward such as "10 points" or "5 minutes" adds."""
    number = int("".join(c for c in text if c.isdigit()) or 0)
    return (0, number * 60) if "minutes" in text else (number, 0)


def score(team_px):
    points = seconds = 0
    for (team, m_id), state in done.items():
        mission = next((m for m in DATA["missions"] if m["m_id"] == m_id), None)
        if team == team_px and state["d_progress"] == "1" and mission:
            p, s = reward(mission["m_reward"])
            points, seconds = points + p, seconds + s
    for cm in DATA["crowd_missions"]:
        if any(f["user_name"] == u["user_name"] for f in cm["finished_by"] for u in DATA["users"] if u["team_px"] == team_px):
            points += int(cm["m_point"])
    return points, seconds + bonus.get(team_px, 0)


def time_left(g, team_px):
    return int((end(g) - datetime.now()).total_seconds()) + score(team_px)[1]


def finish(team_px, m_id, **state):
    entry = done.setdefault((team_px, m_id), {"d_progress": "0", "d_answer": "0", "d_fail_count": 0})
    entry.update(state, time=time.time())
    return entry


def mission_row(m, team_px):
    state = done.get((team_px, m["m_id"]), {})
    row = {k: m[k] for k in ("m_id", "m_title", "m_content", "m_reward", "m_photo", "m_url", "m_geodetic_l",
                              "m_geodetic_b", "m_geodetic_url", "m_mission_type", "m_answer", "m_active")}
    for i in range(5):
        row["m_answer_%d" % (i + 1)] = m["m_answers"][i]
    row.update(d_answer=state.get("d_answer", "0"), d_reason="", d_progress=state.get("d_progress", "0"),
               delay="0", d_fail_count=str(state.get("d_fail_count", 0)))
    return row


def crowd_rows(g_id, u, finished):
    rows = []
    for cm in DATA["crowd_missions"]:
        by = [f for f in cm["finished_by"] if user(f["user_name"])["ig_id"] == u["ig_id"]]
        if cm["g_id"] == g_id and cm["ig_id"] == u["ig_id"] and bool(by) == finished:
            rows.append({k: cm[k] for k in ("cm_id", "m_title", "m_content", "m_point", "m_photo")})
    return rows


def ranked(rows):
    rows.sort(key=lambda r: -r["points"])
    for i, r in enumerate(rows):
        r["rank"] = str(i + 1)
        r["count_score"] = "%d points" % r.pop("points")
    return rows


def answer(q, name):
    """The reply to one action, from the query q of the user called name."""
    action = q.get("action", "")
    u = user(name)
    g = game(q.get("g_id", ""))
    if action == "Login":
        if u is None:
            return {"flag": "0"}
        if not any(begin(game(g_id)) <= datetime.now() for g_id in u["games"]):
            return {"flag": "-1"}
        sessions[name] = secrets.token_hex(8)
        return {"flag": "1", "session_id": sessions[name], "team_px": u["team_px"], "ig_name": crowd_name(u["ig_id"]),
                "level": u["level"], "c_logo": "pictures/logo.png", "g_user_logo": "", "F2PW": "0"}
    if action == "SessionCheck":
        return {"flag": "1" if name in sessions and sessions[name] == q.get("session_id") else "0"}
    if action == "GetIndexInfo":
        return {"RecordingVideoTime": str(DATA["recording_video_time"])}
    if u is None:
        return {"flag": "0"}
    team = u["team_px"]
    if action == "GameList":
        games = []
        for g_id in u["games"]:
            gm = dict(game(g_id))
            gm.update(g_begin_date=begin(gm).strftime("%Y-%m-%d"), g_begin_time=begin(gm).strftime("%H:%M:%S"))
            del gm["begins_in_minutes"]
            games.append(gm)
        return {"game_list": games}
    if action == "UserTrailLog":
        trail.append((name, q.get("lat"), q.get("lng"), time.time()))
        return {"flag": "1"}
    if action == "GameMessageRead":
        read.setdefault(q.get("midx"), set()).add(team)
        return {"flag": "1"}
    if g is None:
        return {"flag": "0"}
    if action == "MissionsList":
        if q.get("traillog") == "true":
            trail.append((name, q.get("lat"), q.get("lng"), time.time()))
        rows = [mission_row(m, team) for m in DATA["missions"] if m["g_id"] == g["g_id"]]
        left = time_left(g, team)
        return {"g_type": g["g_type"], "g_finish": 0, "g_over": 0 if begin(g) <= datetime.now() and left > 0 else 1,
                "count_score": max(left, 0) if g["g_type"] == "0" else score(team)[0],
                "finished_list": [r for r in rows if r["d_progress"] == "1"],
                "unfinished_list": [r for r in rows if r["d_progress"] != "1"]}
    if action == "UpdateAnswer":
        mission = next(m for m in DATA["missions"] if m["m_id"] == q.get("m_id"))
        state = done.get((team, mission["m_id"]), {"d_fail_count": 0})
        if q.get("answer") == mission["m_answer"]:
            finish(team, mission["m_id"], d_progress="1", d_answer=q.get("answer"))
            return {"flag": "1"}
        finish(team, mission["m_id"], d_progress="2", d_answer=q.get("answer"), d_fail_count=state["d_fail_count"] + 1)
        return {"flag": "0"}
    if action == "UserList":
        return {"user_list": [{"user_name": o["user_name"], "team_px": o["team_px"]} for o in DATA["users"]
                              if g["g_id"] in o["games"] and o["team_px"] != team]}
    if action == "GiveScore":
        seconds = int(q.get("d_score", "0")) * 60
        other = user(q.get("d_user_name", ""))
        if other is None or seconds <= 0 or time_left(g, team) <= seconds:
            return {"flag": "0"}
        bonus[team] = bonus.get(team, 0) - seconds
        bonus[other["team_px"]] = bonus.get(other["team_px"], 0) + seconds
        return {"flag": "1"}
    if action == "RankdList":
        teams = {o["team_px"]: o for o in DATA["users"] if g["g_id"] in o["games"]}
        if q.get("type") == "1":
            crowds = {}
            for t, o in teams.items():
                c = crowds.setdefault(o["ig_id"], {"ig_name": crowd_name(o["ig_id"]), "user_name": o["user_name"], "points": 0})
                c["points"] += score(t)[0]
            return {"type": 1, "rank_list": ranked(list(crowds.values()))}
        return {"type": 0, "rank_list": ranked([{"ig_name": o["ig_id"], "team_px": t, "user_nickname": o["user_nickname"],
                                                 "points": score(t)[0]} for t, o in teams.items()])}
    if action == "FeedList":
        feed = []
        for (t, m_id), state in sorted(done.items(), key=lambda item: -item[1]["time"]):
            m = next(m for m in DATA["missions"] if m["m_id"] == m_id)
            o = next(o for o in DATA["users"] if o["team_px"] == t)
            if state["d_progress"] != "1" or m["g_id"] != g["g_id"]:
                continue
            row = {"team_px": t, "user_name": o["user_name"], "user_nickname": o["user_nickname"], "m_title": m["m_title"],
                   "m_reward": m["m_reward"], "d_photo": state.get("photo", ""), "d_describe": m["m_content"],
                   "m_mission_type": m["m_mission_type"], "d_answer": state["d_answer"]}
            for i in range(5):
                row["m_answer_%d" % (i + 1)] = m["m_answers"][i]
            if "video" in state:
                row["d_photoURL"] = state["video"]
            feed.append(row)
        return {"feed_list": feed}
    if action == "PhotoList":
        return {"photo_list": [{"d_photo": p["d_photo"], "team_px": p["team_px"], "m_title": p["m_title"]}
                               for p in reversed(photos) if p["team_px"] == team or p["share_all_team"] == "1"]}
    if action == "GameMessageList":
        messages = []
        for msg in DATA["messages"]:
            if msg["g_id"] == g["g_id"]:
                sendtime = STARTED + timedelta(minutes=msg["sends_in_minutes"])
                messages.append({"midx": msg["midx"], "m_message": msg["m_message"], "sendtime": sendtime.strftime("%Y-%m-%d %H:%M:%S"),
                                 "users_not_read": [{"team_px": t} for t in msg["teams"] if t not in read.get(msg["midx"], set())]})
        return {"game_message_list": messages}
    if action == "GameCrowdMissionsList":
        return {"unfinished_crowd_mission_list": crowd_rows(g["g_id"], u, False),
                "finished_crowd_mission_list": crowd_rows(g["g_id"], u, True)}
    if action == "FinishedCrowdMissionsList":
        rows = []
        for cm in DATA["crowd_missions"]:
            for f in cm["finished_by"]:
                o = user(f["user_name"])
                if cm["g_id"] == g["g_id"]:
                    rows.append({"team_px": o["team_px"], "user_name": o["user_name"], "ig_name": crowd_name(o["ig_id"]),
                                 "user_nickname": o["user_nickname"], "m_title": cm["m_title"], "score": cm["m_point"],
                                 "cm_id": cm["cm_id"], "ig_id": o["ig_id"], "cdate": f["cdate"], "m_photo": cm["m_photo"],
                                 "m_content": cm["m_content"]})
        return {"finished_crowd_mission_list_by_team": rows}
    return {"flag": "0"}


def upload(q, name, body, video):
    u = user(name)
    mission = next((m for m in DATA["missions"] if m["m_id"] == q.get("m_id")), None)
    if u is None or mission is None or not body:
        return {"flag": "0"}
    n = len(uploads) + 1
    if video:
        path = "uploads/%d.mp4" % n
        uploads[path] = body
        finish(u["team_px"], mission["m_id"], d_progress="1", photo=mission["m_photo"], video=path)
    else:
        path = "uploads/%d_thumb_.jpg" % n
        uploads[path] = uploads[path.replace("_thumb_", "")] = body
        finish(u["team_px"], mission["m_id"], d_progress="1", photo=path)
        photos.append({"d_photo": path, "team_px": u["team_px"], "m_title": mission["m_title"],
                       "share_all_team": q.get("share_all_team", "0")})
    return {"flag": "1", "d_photo": path}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, kind):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_request(self, body):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path.lstrip("/")
        if path == "API.php":
            with LOCK:
                if q.get("action") in ("UploadPhoto", "UploadVideo"):
                    result = upload(q, q.get("user_name", ""), body, q["action"] == "UploadVideo")
                else:
                    result = answer(q, q.get("user_name", ""))
            return self.reply(200, json.dumps(result).encode("utf-8"), "application/json")
        if path in uploads:
            return self.reply(200, uploads[path], "video/mp4" if path.endswith(".mp4") else "image/jpeg")
        picture = os.path.join(HERE, path.replace("_thumb_", ""))
        if path.startswith("pictures/") and os.path.isfile(picture):
            with open(picture, "rb") as f:
                return self.reply(200, f.read(), "image/png")
        self.reply(404, b"not found", "text/plain")

    def do_GET(self):
        self.handle_request(b"")

    def do_POST(self):
        self.handle_request(self.rfile.read(int(self.headers.get("Content-Length", 0))))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("stand-in game server on http://127.0.0.1:%d/" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
