package co.galnoren.terminal.app.theme

// ─────────────────────────────────────────────────────────
// Theme preference
// ─────────────────────────────────────────────────────────

enum class Theme { SYSTEM, LIGHT, DARK }
