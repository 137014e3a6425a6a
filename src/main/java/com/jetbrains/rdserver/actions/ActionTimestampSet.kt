package com.jetbrains.rdserver.actions

/** The timestamps of a client's state that an action is performed on behalf of. */
interface ActionTimestampSet

/** What a [BackendActionTimestampValidator] makes of a requested [ActionTimestampSet]. */
interface TimestampUpgradeResult
