package snr.keikopos.hardware

import java.awt.Toolkit

/** DPI layar menurut AWT Toolkit. */
actual fun getScreenDpi(): Int = Toolkit.getDefaultToolkit().screenResolution
