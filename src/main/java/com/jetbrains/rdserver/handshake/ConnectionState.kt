package com.jetbrains.rdserver.handshake

/** The session host's answer on whether a client may come in. */
enum class ConnectionState { ACCEPTED, PASSWORD_REQUIRED, USER_DECLINED, GUEST_LIMIT_REACHED }
