/*
 * Opens, reads and writes one serial device through the native serialPort library and exposes it
 * through the CommBase methods abrir, fechar, escrever, ler and directIO. The constructor picks
 * the device path once. Boards recognised by system properties get a fixed path; any other board
 * looks up its CPU name in HWxOUT, and a match also sets the isimin flag that abrir requires.
 * abrir checks the line settings, may chmod the node through su, and wraps the native descriptor
 * in input and output streams. The fileDescriptor field (-1 closed, 0 open) is the state every
 * other call checks, so abrir must succeed before any I/O, and fechar resets it.
 */
package com.SyreRix.serialPort;

import android.text.TextUtils;
import android.util.Log;

import com.altania.e1.Balanca.CommBase;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public final class SerialPort extends CommBase {
    private static final String DEFAULT_SU_PATH = "/system/xbin/su";
    private static final String TAG = "CommSerialiMin";
    private int continuousReadTime;
    private String cpu;
    private File device;
    private boolean projectFlagW23 = false;
    private String serialPortPath = "";
    /**
     * This is an open or closed marker, not the native descriptor: it is -1 while closed, set to 0
     * by a successful abrir and set back to -1 by fechar, and abrir refuses with -6 while it is
     * not -1.
     */
    private int fileDescriptor = -1;
    private final int CONEXAO_OK = 0;
    private final int SEM_CONEXAO = -1;
    /**
     * True only when getSerialPort matched the CPU in HWxOUT; it gates both the path check in
     * abrir and the su permission step.
     */
    private boolean isimin = false;
    /**
     * These are the accepted line settings. abrir checks each argument by membership and returns a
     * different negative code for each list, so a value outside these lists never reaches the
     * native open.
     */
    private ArrayList<Integer> baudrateList = new ArrayList<>(Arrays.asList(1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200));
    private ArrayList<Integer> lengthList = new ArrayList<>(Arrays.asList(5, 6, 7, 8));
    private ArrayList<Character> parityList = new ArrayList<>(Arrays.asList('n', 'N', 'e', 'E', 'o', 'O'));
    private ArrayList<Integer> stopbitsList = new ArrayList<>(Arrays.asList(1, 2));
    // CPU, default port, port for the W23 project
    String[][] HWxOUT = {new String[]{HW.RK3288.get(), OUT.OUT03.get(), OUT.OUT04.get()}, new String[]{HW.RK3368.get(), OUT.OUT01.get(), OUT.OUT00.get()}, new String[]{HW.RK3566.get(), OUT.OUT07.get(), OUT.OUT00.get()}, new String[]{HW.RK3568.get(), OUT.OUT03.get(), OUT.OUT04.get()}, new String[]{HW.RK3399.get(), OUT.OUT04.get(), OUT.OUT00.get()}, new String[]{HW.UMS512.get(), OUT.OUT02.get(), OUT.OUT00.get()}};
    /**
     * Set by abrir from the native open; the two streams below both wrap this same descriptor.
     */
    private FileDescriptor mFd = null;
    private FileInputStream mFileInputStream = null;
    private FileOutputStream mFileOutputStream = null;

    /**
     * CPU name strings that getSerialPort compares, ignoring case, with the value from getCpu.
     */
    public enum HW {
        RK3288("rk3288"),
        RK3368("rk3368"),
        RK3566("rk3566"),
        RK3568("rk3568"),
        RK3399("rk3399"),
        UMS512("ums512");

        private final String hw;

        HW(String hw) {
            this.hw = hw;
        }

        public String get() {
            return this.hw;
        }
    }

    /**
     * Device node paths; OUT00 is empty, and an empty path makes abrir return -12, so any HWxOUT
     * row that uses it for W23 gives no usable port in that case.
     */
    public enum OUT {
        OUT00(""),
        OUT01("/dev/ttyS1"),
        OUT02("/dev/ttyS2"),
        OUT03("/dev/ttyS3"),
        OUT04("/dev/ttyS4"),
        OUT05("/dev/ttyS5"),
        OUT06("/dev/ttyS6"),
        OUT07("/dev/ttyS7");

        private final String out;

        OUT(String out) {
            this.out = out;
        }

        public String get() {
            return this.out;
        }
    }

    public native void close();

    /**
     * abrir passes 0 as flags and treats a null result as failure, returning -14.
     */
    private static native FileDescriptor open(String path, int baudrate, int flags);

    static {
        // Runs once when the class loads, so the native open and close are bound before any
        // instance exists.
        System.loadLibrary("serialPort");
    }

    /**
     * Resolves serialPortPath and isimin here; abrir reuses them and never resolves the path
     * again.
     */
    public SerialPort() {
        setFileDescriptor(-1);
        setIsImin(false);
        getSerialPort();
    }

    /**
     * Reads a platform property by reflection on android.os.SystemProperties.get(String);
     * defaultValue is returned only when the reflective call throws.
     */
    private static String getSystemProperties(String key, String defaultValue) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            return (String) cls.getDeclaredMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            Log.d(TAG, "Unable to read system properties");
            return defaultValue;
        }
    }

    /**
     * Falls back to ro.board.platform only when ro.board.platform.cpu is empty, then compares
     * ignoring case.
     */
    public static boolean isM11() {
        String systemProperties = getSystemProperties("ro.board.platform.cpu", "");
        if (systemProperties.isEmpty()) {
            systemProperties = getSystemProperties("ro.board.platform", "");
        }
        return systemProperties.length() > 1 && systemProperties.equalsIgnoreCase("rk3562");
    }

    /**
     * Same property lookup as isM11, compared with a different platform name.
     */
    public static boolean isVP11() {
        String systemProperties = getSystemProperties("ro.board.platform.cpu", "");
        if (systemProperties.isEmpty()) {
            systemProperties = getSystemProperties("ro.board.platform", "");
        }
        return systemProperties.length() > 1 && systemProperties.equalsIgnoreCase("ums9230");
    }

    /**
     * Matches the token as a substring anywhere in the build fingerprint, lower-casing both sides;
     * an empty fingerprint gives false.
     */
    public static boolean isMK_215A() {
        String[] fingerprints = {"rk3576_u"};
        String systemProperties = getSystemProperties("ro.build.fingerprint", "");
        if (systemProperties == null || systemProperties.isEmpty()) {
            return false;
        }
        for (String fingerprint : fingerprints) {
            if (systemProperties.toLowerCase().contains(fingerprint.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same fingerprint substring test as isMK_215A with another token; getSerialPort checks
     * isMK_215A first, so a fingerprint holding both tokens takes that branch.
     */
    public static boolean isMK_116_156_215() {
        String[] fingerprints = {"rk3566_r"};
        String systemProperties = getSystemProperties("ro.build.fingerprint", "");
        if (systemProperties == null || systemProperties.isEmpty()) {
            return false;
        }
        for (String fingerprint : fingerprints) {
            if (systemProperties.toLowerCase().contains(fingerprint.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private static String getFlagBit() {
        return getSystemProp("sys.neostra_oem_id");
    }

    /**
     * Returns the first five characters of the flag property, or an empty string when the property
     * is empty or shorter than 30 characters. For example, a 40-character value yields its
     * characters 0 to 4, and getSerialPort then looks for W23 inside those five.
     */
    private static String getProjectFlag() {
        String flagBit = getFlagBit();
        if (TextUtils.isEmpty(flagBit) || flagBit.length() < 30) {
            return "";
        }
        return flagBit.substring(0, 5);
    }

    /**
     * Unlike isM11, this falls back when the cpu property has length 0 or 1, so a one-character
     * value is replaced by ro.board.platform.
     */
    private static String getCpu() {
        String systemProperties = getSystemProperties("ro.board.platform.cpu", "");
        if (systemProperties.length() > 1) {
            return systemProperties;
        }
        return getSystemProperties("ro.board.platform", "");
    }

    private static String getSystemProp(String key) {
        return getSystemProperties(key, "");
    }

    /**
     * Order matters: the fixed-path board checks run first and never set isimin, and only the CPU
     * table branch can set it.
     */
    private void getSerialPort() {
        if (isM11()) {
            this.serialPortPath = "/dev/ttyS8";
        } else if (isVP11()) {
            this.serialPortPath = "/dev/ttyS1";
        } else if (isMK_215A()) {
            this.serialPortPath = "/dev/ttyS1";
        } else if (isMK_116_156_215()) {
            this.serialPortPath = "/dev/ttyS4";
        } else {
            this.cpu = getCpu().toLowerCase();
            // OUT04 stays as the path when no HWxOUT row matches, but isimin then stays false, so
            // abrir still returns -12.
            this.serialPortPath = OUT.OUT04.get();
            this.projectFlagW23 = getProjectFlag().contains("W23");
            Log.e(TAG, "CPU = " + this.cpu);
            // The first matching row wins; column 2 is used when the project flag contains W23,
            // otherwise column 1. Example: cpu rk3368 without the flag gives /dev/ttyS1, and with
            // it gives the empty OUT00 path.
            for (int i = 0; i < this.HWxOUT.length; i++) {
                if (this.cpu.equalsIgnoreCase(this.HWxOUT[i][0])) {
                    if (this.projectFlagW23) {
                        this.serialPortPath = this.HWxOUT[i][2];
                    } else {
                        this.serialPortPath = this.HWxOUT[i][1];
                    }
                    setIsImin(true);
                    Log.e(TAG, "serialPortPath = " + this.serialPortPath);
                    return;
                }
            }
        }
    }

    @Override
    public int abrir(int baudrate, int dataBits, char parity, int stopBits) {
        this.device = new File(this.serialPortPath);
        // Accepts the port only on a fixed-path board or after a table match; these board checks
        // read system properties again on every call. An empty path from a W23 row fails here with
        // -12.
        if (this.serialPortPath.length() == 0 || !(isM11() || isVP11() || getIsImin() || isMK_215A() || isMK_116_156_215())) {
            return -12;
        }
        // A second abrir without fechar is refused with -6 instead of opening another descriptor.
        if (getFileDescriptor() != -1) {
            return -6;
        }
        if (!this.baudrateList.contains(baudrate)) {
            return -815;
        }
        if (!this.lengthList.contains(dataBits)) {
            return -816;
        }
        if (!this.parityList.contains(parity)) {
            return -817;
        }
        if (!this.stopbitsList.contains(stopBits)) {
            return -818;
        }
        // Permission fixing runs only for table-matched devices; fixed-path boards go straight to
        // the native open.
        if (getIsImin() && !iMinPermissao(this.device)) {
            return -13;
        }
        // Only the path and baudrate are passed to the native open; dataBits, parity and stopBits
        // are checked above but not forwarded.
        FileDescriptor fd = open(this.device.getAbsolutePath(), baudrate, 0);
        this.mFd = fd;
        if (fd == null) {
            Log.e(TAG, "Native open returns null");
            return -14;
        }
        this.mFileInputStream = new FileInputStream(this.mFd);
        this.mFileOutputStream = new FileOutputStream(this.mFd);
        // The port is marked open only after both streams exist, so a null from the native open
        // leaves the marker at -1 and abrir can be called again.
        setFileDescriptor(0);
        return this.CONEXAO_OK;
    }

    public boolean getIsImin() {
        return this.isimin;
    }

    private void setFileDescriptor(int fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
    }

    private int getFileDescriptor() {
        return this.fileDescriptor;
    }

    private void setIsImin(boolean isImin) {
        this.isimin = isImin;
    }

    @Override
    public void setContinuousReadTime(int continuousReadTime) {
        this.continuousReadTime = continuousReadTime;
    }

    private int getContinuousReadTime() {
        return this.continuousReadTime;
    }

    /**
     * Returns true at once when the node is already readable and writable. Otherwise it runs su,
     * writes chmod 666 for the node and then exit to su's input, and reports success only if su
     * exits with 0 and the node is then both readable and writable.
     */
    private boolean iMinPermissao(File file) {
        Process process;
        if (!file.canRead() || !file.canWrite()) {
            try {
                process = Runtime.getRuntime().exec(DEFAULT_SU_PATH);
                try {
                    String command = "chmod 666 " + file.getAbsolutePath() + "\nexit\n";
                    // Closing su's input sends the buffered command and the trailing exit line, which
                    // ends the su shell, so the waitFor below can return.
                    process.getOutputStream().write(command.getBytes());
                    process.getOutputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
                process = null;
            }
            if (process == null) {
                return false;
            }
            try {
                if (process.waitFor() != 0 || !file.canRead() || !file.canWrite()) {
                    return false;
                }
                return true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                process.destroy();
            }
        }
        return true;
    }

    @Override
    public int fechar() {
        if (getFileDescriptor() == -1) {
            return -4;
        }
        try {
            this.mFileInputStream.close();
            this.mFileOutputStream.close();
            setFileDescriptor(-1);
            return this.CONEXAO_OK;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int directIO(byte[] data, int length, byte[] response, int responseLength, boolean continuousRead) {
        if (getFileDescriptor() == -1) {
            return -4;
        }
        int escrever = escrever(data, length);
        int ler = responseLength > 0 ? ler(response, responseLength, continuousRead) : 0;
        if (responseLength > 0) {
            return ler;
        }
        return escrever;
    }

    @Override
    public int escrever(byte[] data, int length) {
        if (getFileDescriptor() == -1) {
            return -4;
        }
        try {
            if (this.mFileOutputStream != null) {
                Log.d(TAG, "send data: " + data);
                this.mFileOutputStream.write(data, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return this.SEM_CONEXAO;
        }
        return length;
    }

    @Override
    public int ler(byte[] response, int responseLength, boolean continuousRead) {
        int bytesRead = 0;
        if (getFileDescriptor() == -1) {
            return -4;
        }
        if (continuousRead) {
            return -9999;
        }
        byte[] buffer = new byte[256];
        try {
            if (this.mFileInputStream != null) {
                bytesRead = this.mFileInputStream.read(buffer, 0, Math.min(buffer.length, responseLength));
                Log.d(TAG, "read data: " + buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return this.SEM_CONEXAO;
        }
        // Reading zero bytes, or -1 at the end of the stream, returns before response is zeroed,
        // so response keeps its earlier contents.
        if (bytesRead <= 0) {
            return bytesRead;
        }
        byte[] received = Arrays.copyOf(buffer, bytesRead);
        Arrays.fill(response, (byte) 0);
        int index = 0;
        while (index < bytesRead && index < response.length) {
            response[index] = received[index];
            index++;
        }
        return index;
    }
}
