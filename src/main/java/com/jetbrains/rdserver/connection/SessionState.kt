package com.jetbrains.rdserver.connection

/** The host's decision on a client that wants to join the session. */
enum class SessionState { Accepted, Declined, GuestLimit, PasswordRequired }
