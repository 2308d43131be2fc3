package snr.keikopos.hardware

import java.awt.Toolkit

/** DPI layar menurut AWT Toolkit. */
fun getScreenDpi(): Int = Toolkit.getDefaultToolkit().screenResolution
