// Stand-in for the maker's zsign library (mac/ZSignMacSignerImpl.kt calls sign_macho through LibMacSigning): it does NO Mach-O code signing; the file is left unchanged, the CMS callback is never called, and 0 (success) is returned.
typedef int (*cms_callback)(void *code_directory_slot, int code_directory_slot_size, void *cd_hashes_plist, int cd_hashes_plist_size,
                            char *arch, void *signed_cms, int signed_cms_size);

int sign_macho(const char *path, const char *certs_pem_path, const char *id_key, const char *entitlements_xml,
               const void *info_plist_sha256, const void *info_plist_sha1, const char *bundle_id, const char *code_resources,
               const void *developer_certificate_sha1, cms_callback callback) {
    return 0;
}
