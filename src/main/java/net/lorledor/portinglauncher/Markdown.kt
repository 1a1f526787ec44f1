/*
 * Turns a Markdown string into Compose UI in two passes: parseBlocks splits the source line by
 * line into Block values, and MarkdownView draws each block, sending block text through
 * inlineMarkdown for bold, italic, code, strike and link spans. The inline pass (emit) walks the
 * text with an index, holds plain characters in a buffer and flushes it before each styled span so
 * output order matches input order. Styled spans recurse into emit, so markers nest, for example a
 * link inside bold text. Tables and images have their own composables, and images are fetched only
 * through the loader passed to MarkdownView.
 */
package net.lorledor.portinglauncher

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * Lightweight, dependency-free Markdown renderer for Compose Text, built
 * from a coarse block parser + an inline AnnotatedString builder:
 *
 *  - Blocks: ATX headings (# → ######), fenced ``` / ~~~ code blocks, nested
 *    bullet/ordered lists (with - [ ]/- [x] checkboxes), blockquotes,
 *    horizontal rules, GFM tables, images (remote ones lazy-load via the
 *    caller-supplied loader, otherwise alt text) and plain paragraphs
 *    (line breaks kept, trailing backslashes dropped)
 *  - Inline: **bold**, __bold__, *italic*, _italic_, ~~strike~~,
 *    `code`, [links](url) (tappable via a LinkAnnotation span), raw
 *    https:// URLs, bare `<autolinks>`, inline images (alt text only) and
 *    backslash escapes
 *
 * Not supported (rendered as plain text instead): nested blockquote levels
 * beyond one, reference-style links ([text][ref]), setext headings
 * (underlined with ===/---) and HTML blocks (<details>, <p align>, …).
 */

private val headingRe = Regex("""^(#{1,6})\s+(.*?)\s*#*\s*$""")
/**
 * Matched against the untrimmed line so group 1 keeps the indent that decides list depth; a marker
 * must be followed by whitespace, so "-x" or "1.x" stays paragraph text.
 */
private val listRe = Regex("""^(\s*)([-*+]|\d+[.)])\s+(.*)$""")
/**
 * Three or more of the same rule character, with optional spaces between them, so "***", "- - -"
 * and "___" all count, but "-*-" does not.
 */
private val ruleRe = Regex("""^\s*([-*_])(\s*\1){2,}\s*$""")
/**
 * The separator row needs at least two dashes per column, with optional colons for alignment,
 * which are matched but otherwise ignored.
 */
private val tableSepRe = Regex(
    """^\s*\|?\s*:?-{2,}:?\s*(\|\s*:?-{2,}:?\s*)*\|?\s*$"""
)
/**
 * Only an image alone on its line becomes an image block; group 2 keeps the URL up to the first
 * space, dropping any title.
 */
private val imageRe = Regex("""^\s*!\[([^\]]*)]\(\s*([^)\s]*)[^)]*\)\s*$""")
/**
 * Matches at the start of the list item text, after the bullet has been removed.
 */
private val taskRe = Regex("""^\[([ xX])]\s+""")

/** Split a GFM table row into trimmed cells (leading/trailing pipes optional). */
private fun cells(line: String): List<String> =
    line.trim().removePrefix("|").removeSuffix("|")
        .split("|").map { it.trim() }

/**
 * Branch order matters: fences are checked first so their contents are never read as Markdown, and
 * headings and rules are checked before lists so "* * *" becomes a rule rather than a bullet.
 */
private fun parseBlocks(src: String): List<Block> {
    // Windows line endings are normalised first so "\r" never ends up inside trimmed text or regex
    // matches.
    val lines = src.replace("\r\n", "\n").split("\n")
    val blocks = mutableListOf<Block>()
    val para = StringBuilder()
    // Lines of a paragraph collect in para until a blank line or any other block ends it; every
    // branch that starts a block calls this first.
    fun flushPara() {
        if (para.isNotEmpty()) {
            blocks.add(Block.Para(para.toString()))
            para.clear()
        }
    }
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val t = line.trim()
        when {
            t.startsWith("```") || t.startsWith("~~~") -> {
                flushPara()
                // Only the first three characters are kept, so a closing line must start with the
                // same character type: "~~~" cannot close a "```" block.
                val fence = t.take(3)
                val code = StringBuilder()
                i++
                while (i < lines.size && !lines[i].trim().startsWith(fence)) {
                    if (code.isNotEmpty()) code.append('\n')
                    code.append(lines[i])
                    i++
                }
                blocks.add(Block.Code(code.toString()))
            }
            // A blank line only ends the current paragraph; several blank lines in a row add
            // nothing.
            t.isEmpty() -> flushPara()
            // For "## Title ##" group 1 is "##", giving level 2, and the trailing hashes are
            // stripped from group 2.
            headingRe.matches(t) -> {
                flushPara()
                val m = headingRe.find(t)!!
                blocks.add(Block.Heading(m.groupValues[1].length, m.groupValues[2]))
            }
            // A rule line that follows paragraph text fails this test and is appended to the
            // paragraph as plain text.
            ruleRe.matches(t) && para.isEmpty() -> blocks.add(Block.Rule)
            imageRe.matches(t) -> {
                flushPara()
                val m = imageRe.find(t)!!
                blocks.add(Block.Image(m.groupValues[1], m.groupValues[2]))
            }
            // GFM table: a pipe row directly followed by a --- separator.
            ("|" in t && i + 1 < lines.size && tableSepRe.matches(lines[i + 1])) -> {
                // The separator is tested on the raw next line, so a table needs a pipe row
                // directly above the separator with no blank line between them.
                flushPara()
                val header = cells(t)
                // Skips the header row and the separator; body rows then run until a blank line or
                // a line without a pipe.
                i += 2
                val rows = mutableListOf<List<String>>()
                while (i < lines.size && '|' in lines[i] && lines[i].isNotBlank()) {
                    rows.add(cells(lines[i]))
                    i++
                }
                blocks.add(Block.Table(header, rows))
                // Bypasses the i++ at the bottom of the loop, which would otherwise skip the first
                // line after the table.
                continue          // i is already past the table
            }
            t.startsWith(">") -> {
                flushPara()
                val q = StringBuilder()
                while (i < lines.size && lines[i].trim().startsWith(">")) {
                    if (q.isNotEmpty()) q.append('\n')
                    // Only one leading ">" is removed, so "> > x" is stored as "> x" and later
                    // shows the second marker as plain text.
                    q.append(lines[i].trim().removePrefix(">").trimStart())
                    i++
                }
                blocks.add(Block.Quote(q.toString()))
                continue
            }
            listRe.matches(line) -> {
                flushPara()
                val m = listRe.find(line)!!
                // Tabs count as four spaces and every two spaces make one level: "    - a" and
                // "\t- a" both give depth 2, and a single leading space gives depth 0.
                val depth = m.groupValues[1].replace("\t", "    ").length / 2
                val bullet = m.groupValues[2]
                var text = m.groupValues[3]
                // GFM task list item: [ ] → ☐, [x]/[X] → ☑, rendered as a
                // bullet-style marker so checklists don't show raw brackets.
                val task = taskRe.find(text)
                // Task boxes take priority over numbers, so "1. [x] done" shows ☑ instead of "1.".
                val marker = when {
                    task != null -> {
                        // Drops the bracket and the whitespace after it, so "[x] ship it" leaves
                        // "ship it".
                        text = text.substring(task.range.last + 1)
                        if (task.groupValues[1].isBlank()) "☐" else "☑"
                    }
                    // Ordered markers are normalised to a dot: "3)" becomes "3.".
                    bullet.first().isDigit() -> bullet.dropLast(1) + "."
                    depth >= 1 -> "◦"      // sub-bullets get a hollow glyph
                    else -> "•"
                }
                // Join indented continuation lines into this item.
                while (i + 1 < lines.size &&
                    lines[i + 1].isNotBlank() &&
                    lines[i + 1].startsWith("  ") &&
                    !listRe.matches(lines[i + 1])
                ) {
                    // A continuation line needs at least two leading spaces and is joined with a
                    // newline, so it renders as a line break within the same item.
                    text += "\n" + lines[i + 1].trim()
                    i++
                }
                blocks.add(Block.ListItem(depth, marker, text))
            }
            else -> {
                if (para.isNotEmpty()) para.append('\n')
                // A trailing backslash (a Markdown hard break) is dropped because the newline kept
                // between paragraph lines already breaks the line.
                para.append(line.trimEnd().removeSuffix("\\"))
            }
        }
        // Single-line blocks end here; the table and quote branches skip this step with continue
        // because they have already moved i past their lines.
        i++
    }
    flushPara()
    return blocks
}

/**
 * Parentheses are excluded from URLs, so a raw link written inside "(…)" stops before the closing
 * parenthesis.
 */
private val urlRe = Regex("""^https?://[^\s<>()]+""")

/**
 * The same entry point serves headings, paragraphs, list items, quotes and table cells.
 */
fun inlineMarkdown(src: String, linkColor: Color, codeBg: Color): AnnotatedString =
    buildAnnotatedString { emit(this, codeBg, linkColor, src) }

/**
 * Builds into out and recurses for every styled span, so nested markers such as "**bold
 * [link](u)**" end up styled by both rules.
 */
private fun AnnotatedString.Builder.emit(
    out: AnnotatedString.Builder,
    codeBg: Color,
    linkColor: Color,
    text: String,
) {
    // Work through `text` with an index; plain characters accumulate until a
    // marker pairs up, which lets spans be emitted with correct styling.
    var i = 0
    // Plain characters wait here so runs of unstyled text are appended in one call, and flush must
    // run before any styled append to keep the order.
    val plain = StringBuilder()
    fun flush() {
        if (plain.isNotEmpty()) {
            out.append(plain.toString())
            plain.clear()
        }
    }

    // Succeeds only when a closing marker exists after the opening one; on success it emits the
    // inner text recursively with the style and moves i past the closing marker.
    fun tryWrap(open: String, close: String = open, style: SpanStyle): Boolean {
        if (!text.startsWith(open, i)) return false
        val end = text.indexOf(close, i + open.length)
        // Rejects empty content: with "****" the closer is found right after the opener, so the
        // markers stay literal text.
        if (end <= i + open.length) return false
        flush()
        out.withStyle(style) { emit(out, codeBg, linkColor, text.substring(i + open.length, end)) }
        i = end + close.length
        return true
    }

    while (i < text.length) {
        val rest = text.substring(i)
        when {
            // Backslash escapes emit the next char literally.
            rest.startsWith("\\") && rest.length > 1 -> {
                plain.append(rest[1])
                i += 2
            }
            // Code spans are appended verbatim without recursion, so markers inside backticks stay
            // literal; an unmatched backtick is kept as a plain character.
            rest.startsWith("`") -> {
                val end = text.indexOf('`', i + 1)
                if (end > i) {
                    flush()
                    out.withStyle(
                        SpanStyle(fontFamily = FontFamily.Monospace, background = codeBg)
                    ) { append(text.substring(i + 1, end)) }
                    i = end + 1
                } else {
                    plain.append('`'); i++
                }
            }
            rest.startsWith("![") -> {
                // Inline images collapse to their alt text.
                val m = Regex("""^!\[([^\]]*)]\([^)]*\)""").find(rest)
                if (m != null) {
                    // Only the alt text survives, so "![logo](a.png)" inside a sentence shows
                    // "logo".
                    plain.append(m.groupValues[1]); i += m.value.length
                } else { plain.append('!'); i++ }
            }
            rest.startsWith("[") -> {
                // Link text must be non-empty and the URL has no spaces; an optional quoted title
                // is matched and dropped.
                val m = Regex("""^\[([^\]]+)]\(([^)\s]+)(?:\s+"[^"]*")?\)""").find(rest)
                if (m != null) {
                    flush()
                    out.withLink(
                        LinkAnnotation.Url(
                            m.groupValues[2],
                            TextLinkStyles(SpanStyle(
                                color = linkColor,
                                textDecoration = TextDecoration.Underline,
                            ))
                        )
                    ) { emit(out, codeBg, linkColor, m.groupValues[1]) }
                    i += m.value.length
                } else { plain.append('['); i++ }
            }
            // Bare <https://…> autolinks.
            rest.startsWith("<http") && rest.indexOf('>') > 0 -> {
                // Everything between "<" and the first ">" is used as both the link target and the
                // displayed text.
                val end = rest.indexOf('>')
                val url = rest.substring(1, end)
                flush()
                out.withLink(
                    LinkAnnotation.Url(url, TextLinkStyles(SpanStyle(
                        color = linkColor, textDecoration = TextDecoration.Underline)))
                ) { append(url) }
                i += end + 1
            }
            rest.startsWith("http") && urlRe.find(rest) != null &&
                (i == 0 || !text[i - 1].isLetterOrDigit()) -> {
                val m = urlRe.find(rest)!!
                val url = m.value.trimEnd('.', ',', '!', '?')
                flush()
                out.withLink(
                    LinkAnnotation.Url(url, TextLinkStyles(SpanStyle(
                        color = linkColor, textDecoration = TextDecoration.Underline)))
                ) { append(url) }
                // Advances by the trimmed length, not the match length, so the trimmed punctuation
                // is not lost.
                i += url.length
            }
            // Double markers are tried before single ones, so "**x**" is bold instead of two
            // nested italics.
            tryWrap("**", style = SpanStyle(fontWeight = FontWeight.Bold)) -> Unit
            tryWrap("__", style = SpanStyle(fontWeight = FontWeight.Bold)) -> Unit
            tryWrap("~~", style = SpanStyle(textDecoration = TextDecoration.LineThrough)) -> Unit
            // Single * / _ are italic only when they look like a pair
            // (avoids eating snake_case identifiers).
            rest.startsWith("*") && rest.length > 1 && !rest[1].isWhitespace() &&
                tryWrap("*", style = SpanStyle(fontStyle = FontStyle.Italic)) -> Unit
            // An underscore after a letter or digit stays literal, so "snake_case_name" is not
            // italicised; a single "*" needs a non-space after it, so "2 * 3" stays literal.
            rest.startsWith("_") && (i == 0 || !text[i - 1].isLetterOrDigit()) &&
                tryWrap("_", style = SpanStyle(fontStyle = FontStyle.Italic)) -> Unit
            else -> { plain.append(text[i]); i++ }
        }
    }
    flush()
}

/**
 * Renders [text] as formatted Markdown inside the current layout. [loader]
 * is an optional suspending image fetcher; when null, remote images show
 * their alt text only.
 */
@Composable
fun MarkdownView(
    text: String,
    modifier: Modifier = Modifier,
    loader: (suspend (String) -> Bitmap?)? = null,
) {
    // Parsing runs again only when text changes, not on every recomposition.
    val blocks = remember(text) { parseBlocks(text) }
    val scheme = MaterialTheme.colorScheme
    val linkColor = Brand.PrimarySoft
    val codeBg = Brand.SurfaceHigh

    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each inline conversion is cached by its source string within the block's place in the
        // composition.
        @Composable
        fun inline(s: String): AnnotatedString = remember(s) { inlineMarkdown(s, linkColor, codeBg) }
        blocks.forEach { block ->
            when (block) {
                is Block.Heading -> Text(
                    inline(block.text),
                    modifier = Modifier.padding(
                        top = if (block.level <= 2) 8.dp else 4.dp),
                    style = when (block.level) {
                        // Levels 1 and 2 get their own sizes and extra top spacing, and levels 3
                        // to 6 share titleSmall.
                        1 -> MaterialTheme.typography.titleLarge
                        2 -> MaterialTheme.typography.titleMedium
                        else -> MaterialTheme.typography.titleSmall
                    },
                    fontWeight = FontWeight.Bold
                )
                is Block.Para -> Text(
                    inline(block.text),
                    style = MaterialTheme.typography.bodyMedium
                )
                is Block.ListItem -> Row(
                    Modifier.padding(start = (block.depth * 16).dp)
                ) {
                    // The minimum width keeps item text aligned whether the marker is "•" or a
                    // wider number like "10.".
                    Text(
                        block.marker,
                        style = MaterialTheme.typography.bodyMedium,
                        color = scheme.onSurfaceVariant,
                        modifier = Modifier.widthIn(min = 20.dp)
                    )
                    Text(
                        inline(block.text),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                is Block.Quote -> Row(
                    Modifier.height(IntrinsicSize.Min)
                ) {
                    // The Row is sized to the intrinsic minimum height so fillMaxHeight makes the
                    // bar exactly as tall as the quoted text.
                    Box(
                        Modifier.width(3.dp).fillMaxHeight()
                            .background(Brand.Line)
                    )
                    Text(
                        inline(block.text),
                        modifier = Modifier.padding(start = 10.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = scheme.onSurfaceVariant
                    )
                }
                is Block.Code -> Text(
                    block.text,
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Brand.Surface)
                        .horizontalScroll(rememberScrollState())
                        .padding(12.dp),
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace
                )
                is Block.Table -> MdTable(block, ::inlineFor)
                is Block.Image -> MdImage(block, loader)
                // Code blocks above are shown as raw text without inline parsing and scroll
                // sideways, so long lines are not wrapped.
                Block.Rule -> HorizontalDivider(
                    Modifier.padding(vertical = 4.dp),
                    color = Brand.Line
                )
            }
        }
    }
}

/**
 * Shows a remote image through the caller's loader, a placeholder while it loads, and the alt text
 * when it cannot be loaded.
 */
@Composable
private fun MdImage(
    image: Block.Image,
    loader: (suspend (String) -> Bitmap?)?,
) {
    val scheme = MaterialTheme.colorScheme
    // Without a loader, or for URLs not starting with "http" in any letter case, no fetch is
    // attempted.
    val canLoad = loader != null && image.url.startsWith("http", ignoreCase = true)
    // null while loading, the Bitmap once loaded, false when nothing can be shown
    val loaded = produceState<Any?>(
        initialValue = null, key1 = image.url
    ) {
        // A null result from the loader becomes false, so a failed fetch falls through to the
        // alt-text branch rather than staying on the placeholder.
        value = if (!canLoad) false else loader!!.invoke(image.url) ?: false
    }.value

    val shape = RoundedCornerShape(10.dp)
    // The state starts as null even when canLoad is false, so the placeholder shows until the
    // producer sets false.
    when (loaded) {
        is Bitmap -> Image(
            bitmap = loaded.asImageBitmap(),
            contentDescription = image.alt.ifBlank { null },
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth()
                .aspectRatio(loaded.width.toFloat() /
                    loaded.height.coerceAtLeast(1))
                .clip(shape)
        )
        // still loading → placeholder block
        null -> Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                .clip(shape).background(Brand.Surface)
        )
        else -> if (image.alt.isNotBlank()) Text(
            "🖼 " + image.alt,
            style = MaterialTheme.typography.bodySmall,
            color = scheme.onSurfaceVariant
        )
    }
}

/** Inline-formatted text for table cells. */
private fun inlineFor(s: String): AnnotatedString =
    inlineMarkdown(s, Brand.PrimarySoft, Brand.SurfaceHigh)

/**
 * GFM table: header row bolded, body rows separated by thin rules. Each cell
 * is inline-formatted (links stay tappable). Column widths are proportional
 * to the widest cell so short columns (dates, levels) stay narrow.
 */
@Composable
private fun MdTable(table: Block.Table, inline: (String) -> AnnotatedString) {
    // The header is included so its text also counts toward column widths.
    val all = listOf(table.header) + table.rows
    // Rows may differ in cell count; the widest row sets the column count and missing cells render
    // as empty strings.
    val cols = maxOf(table.header.size, table.rows.maxOfOrNull { it.size } ?: 0)
    // Per-column weight ≈ longest cell length, clamped to 4..40.
    val weights = (0 until cols).map { c ->
        all.maxOf { row -> row.getOrElse(c) { "" }.length }.coerceIn(4, 40).toFloat()
    }
    // Weights are relative: a column whose longest cell has 2 characters gets weight 4, one with
    // 100 characters gets 40, so it is ten times as wide.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Brand.Surface)
    ) {
        // Header and body rows share this layout so their columns line up under the same weights.
        @Composable
        fun row(cells: List<String>, header: Boolean) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
                for (c in 0 until cols) {
                    Text(
                        inline(cells.getOrElse(c) { "" }),
                        modifier = Modifier.weight(weights[c])
                            .padding(horizontal = 8.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = if (header) FontWeight.Bold else null
                    )
                }
            }
        }
        // Dividers go before each body row, so none appears above the header or below the last
        // row.
        row(table.header, header = true)
        table.rows.forEach { cells ->
            HorizontalDivider(color = Brand.Line)
            row(cells, header = false)
        }
    }
}
