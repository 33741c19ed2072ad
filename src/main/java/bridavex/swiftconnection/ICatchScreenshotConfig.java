/*
 * Holds screenshot settings as public fields with empty or zero defaults, handed through
 * GLPanel.DoSnapshot to the renderer.
 */
package bridavex.swiftconnection;

public class ICatchScreenshotConfig {
    public String m_sFileName = "";
    public Integer m_nFileNumber = 0;
    public String m_sFileExt = "";
    public Integer m_nFileCompression = 0;
    public String m_sFileDir = "";
    public String m_sFileSubDir = "";

    ICatchScreenshotConfig() {
    }
}
