// Stand-in for Firebase Sessions' SessionEvent: one session event for upload.
package com.google.firebase.sessions

class SessionEvent(val eventType: String, val sessionId: String)
