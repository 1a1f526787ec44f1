/*
 * Mutable lists and counters that tally the results of one export.
 */
package net.lorledor.portinglauncher

/** 내보내기 결과 집계. */
class ExportReport {
    val saved = ArrayList<String>()
    var games = 0
    var covers = 0
    val notes = ArrayList<String>()
}
