/*
 * Kind of a listed item; directories sort ahead of the other kinds.
 */
package ae.mimeren.ivi.data.files

enum class FileEntryType {
    Directory,
    File,
    Symlink,
}
