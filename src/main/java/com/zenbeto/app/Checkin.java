package com.zenbeto.app;

import android.content.Intent;

/** A check-in as intents carry it, from the push to the ringing screen, the app and the bubble. */
final class Checkin {
    final String id, agent, title, body;

    Checkin(String id, String agent, String title, String body) {
        this.id = id;
        this.agent = agent;
        this.title = title;
        this.body = body;
    }

    static Checkin from(Intent intent) {
        return new Checkin(intent.getStringExtra("checkin_id"), intent.getStringExtra("agent"),
                intent.getStringExtra("title"), intent.getStringExtra("body"));
    }

    /** Puts the check-in on the given intent and returns it. */
    Intent into(Intent intent) {
        return intent.putExtra("checkin_id", id).putExtra("agent", agent)
                .putExtra("title", title).putExtra("body", body);
    }
}
