package dev.solnetor.galletra.routes.events

/** Tri-state attendance. */
enum class AttendanceStatus { GOING, NOT_GOING, UNKNOWN }
