package net.lorledor.portinglauncher

/** NAS 항목의 주 동작. */
enum class NasAction { Install, Installing, Data, Update, Run }
