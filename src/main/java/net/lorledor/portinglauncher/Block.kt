/*
 * A closed set of document block kinds, each holding its text or cells as plain strings. Because
 * it is sealed, a when over Block must cover every case, including the data-free Rule object.
 */
package net.lorledor.portinglauncher

sealed interface Block {
    data class Heading(val level: Int, val text: String) : Block
    data class Para(val text: String) : Block
    data class Quote(val text: String) : Block
    data class Code(val text: String) : Block
    /** depth = 들여쓰기 단계, marker = 항목 표시 기호. */
    data class ListItem(val depth: Int, val marker: String, val text: String) : Block
    data class Table(val header: List<String>, val rows: List<List<String>>) : Block
    data class Image(val alt: String, val url: String) : Block
    data object Rule : Block
}
