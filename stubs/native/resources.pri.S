/* Stand-in for the maker's template resources.pri (win/PRIFileEditor.kt reads it from ${app.dir}/windows): only the layout that editor reads and rewrites, zeros elsewhere. */
    .data
    .ascii "mrm_pri2"                /* 0x000: header; the file's size at 0x0C */
    .org 0x0C
    .long 0xDB0

    /* 0x020: table of contents, 17 entries of 32 bytes: section offset (from 0x240) at 0x18, length at 0x1C */
    .macro toc offset, length
    .fill 0x18
    .long \offset, \length
    .endm
    .org 0x20
    toc 0x000, 0xF0
    toc 0x0F0, 0xF0
    toc 0x1E0, 0x200                 /* 0x060: the hschema section, at 0x420 */
    offset = 0x3E0
    .rept 13
    toc offset, 0x80
    offset = offset + 0x80
    .endr
    toc 0xA60, 0x100

    /* 0x420: the hschema section: its length at 0x18, the UTF-16 lengths of the two names at 0x22 and 0x24, a checksum at 0x40 */
    .org 0x438
    .long 0x200
    .org 0x442
    .short 57, 46
    .org 0x460
    .long 0x098F3D08                 /* the checksum the editor computes for this name */
    .org 0x46C                       /* the two names of the 45-character template identity */
    .string16 "ms-appx://Stand-in.Template.Identity.Name.45.Characters/"
    .string16 "Stand-in.Template.Identity.Name.45.Characters"
    .org 0x618                       /* 0x53A to 0x614: schema data, copied as it is; then padding and the section's footer */
    .long 0xDEF5FADE, 0x200

    .org 0xDA0                       /* 0x620: the other sections; then the file's footer */
    .long 0xDEFFFADE, 0xDB0
    .ascii "mrm_pri2"
