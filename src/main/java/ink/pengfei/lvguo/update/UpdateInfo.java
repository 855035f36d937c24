package ink.pengfei.lvguo.update;

/** 一个可安装的新版本：版本号、安装包地址、大小、SHA-256 与更新说明。 */
final class UpdateInfo {

    final int versionCode;
    final String versionName;
    /** 安装包的绝对地址。 */
    final String url;
    /** 安装包字节数。 */
    final long size;
    /** 安装包的 SHA-256（小写十六进制）。 */
    final String sha256;
    /** 更新说明；没有时为空串。 */
    final String notes;
    private final boolean quiet;

    UpdateInfo(int versionCode, String versionName, String url, long size,
               String sha256, String notes, boolean quiet) {
        this.versionCode = versionCode;
        this.versionName = versionName == null ? "" : versionName;
        this.url = url;
        this.size = size;
        this.sha256 = sha256 == null ? "" : sha256;
        this.notes = notes == null ? "" : notes;
        this.quiet = quiet;
    }

    /** 下载目录里的文件名，UpdateManager.cleanup 依此解析版本号。 */
    String fileName() { return "update-" + versionCode + ".apk"; }

    /** 静默版本：从不自动弹窗，只在用户主动检查时提示。 */
    boolean quiet() { return quiet; }
}
