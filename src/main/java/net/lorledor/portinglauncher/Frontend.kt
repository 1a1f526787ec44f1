/*
 * Each frontend carries a display label and a hint naming where game lists and covers go.
 */
package net.lorledor.portinglauncher

enum class Frontend(val label: String, val hint: String) {
    EsDe("ES-DE", "ES-DE/gamelists 에 목록, downloaded_media 에 표지"),
    Pegasus("Pegasus", "롬 폴더에 metadata.pegasus.txt, media 폴더에 표지"),
    RetroArch("RetroArch", "playlists 에 .lpl 목록, thumbnails 에 표지"),
}
