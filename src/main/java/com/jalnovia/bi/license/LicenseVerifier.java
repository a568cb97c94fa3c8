/*
 * Decides whether a license file is valid. verifyProp finds the file, either named "lice" in the
 * directory holding the code's location or at a given path, and verifyLicense reads its key=value
 * lines and decrypts the "encrypt" entry through DESClient.decrypt. The decrypted entries,
 * separated by backticks, must match the plain properties exactly, and start_time and end_time are
 * then checked against the current date. Only when end_time is empty or "disable" is a serial
 * property matched against the disk UUID listing on Linux or the output of uname -u on AIX. The
 * fields are shared state between these calls, and logError appends stack traces to lice-error.log
 * beside licensePath.
 */
package com.jalnovia.bi.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * verify the right of the service.
 * 
 */
public class LicenseVerifier {

    /**
     * Plain key=value entries from the license file, with keys and values trimmed. A later line
     * with the same key overwrites an earlier one, and the map is never cleared, so entries stay
     * for the life of the instance.
     */
    private HashMap<String, String> properties =
        new HashMap<String, String>();

    /**
     * Hex text of the last "encrypt=" line read. If the file has no such line, this stays null and
     * DESClient.decrypt fails on it, which surfaces as "-1".
     */
    private String encryptedLicense = null;

    private String baseDirectory = null;

    /**
     * Set by both verifyProp overloads before verifying. logError reads it to place its log file
     * and writes nothing while it is null.
     */
    private String licensePath = null;

    /**
     * verify the license file "lice" next to the code location.
     * 
     * @return null when valid, "0" when rejected, "-1"/"-2" on errors
     */
    public String verifyProp() {
        try {
            // The code source location is a URL path, so characters such as spaces arrive
            // percent-encoded. Decoding turns them back before the path is used as a File.
            String path =getClass().getProtectionDomain().getCodeSource()
                .getLocation().getFile();
            try{
                path=URLDecoder.decode(path, "UTF-8");
            }catch(Exception e1){}
            File baseDir = new File(path);
            // With no parent directory, licensePath stays null, and new File(null) in
            // verifyLicense throws a NullPointerException, which the catch below turns into "-1"
            // with nothing logged.
            if (baseDir.getParentFile() != null) {
                baseDirectory =
                    baseDir.getParentFile().getAbsolutePath();
                licensePath =
                    baseDirectory +
                            System.getProperty("file.separator") +
                            "lice";
            }
           
            // Any non-null reason from verifyLicense is reported only as "0". The reason text
            // itself is not returned.
            return null == verifyLicense(licensePath, "", "", "") ? null : "0";
        } catch (Exception e) {
            System.out.println(null != e ? e.getMessage() : "");
            logError(e);
            return "-1";
        } catch (java.lang.Error e) {
            // Errors, unlike exceptions, are printed but not written to the error log.
            System.out.println(null != e ? e.getMessage() : "");
            return "-2";
        }
    }

    /**
     * verify the given license file.
     * 
     * @return null when valid, "0" when rejected, "-1"/"-2" on errors
     */
    public String verifyProp(String licPath) {
        try {
            // Stored before verifying so that logError can place lice-error.log beside this file.
            licensePath = licPath;
            return null == verifyLicense(licPath, "", "", "") ? null : "0";
        } catch (Exception e) {
            System.out.println(null != e ? e.getMessage() : "");
            logError(e);
            return "-1";
        } catch (java.lang.Error e) {
            System.out.println(null != e ? e.getMessage() : "");
            return "-2";
        }
    }

    /**
     * check the encrypted license file.
     * 
     * @return null when valid, otherwise the reason
     */
    
    private String verifyLicense(String licFilePath, String
        passwd, String lisVersion, String protName) throws Exception {
        File file = new File(licFilePath);

        if (file.exists() && false == file.isDirectory()) {
            BufferedReader br = null;
            try {
                br =
                    new BufferedReader(new InputStreamReader(
                        new FileInputStream(licFilePath)));

                String tempString = null;
                // read the license file
                while ((tempString = br.readLine()) != null) {
                    if (null != tempString &&
                            false == "".equals(tempString.trim())) {
                        String[] lineInfor = new String[2];
                        // Splits at the first "=" only, so a value may itself contain "=". Lines
                        // without one are logged and skipped instead of failing the check.
                        int splite =
                            tempString.indexOf("=");
                        if (splite < 0) {
                            logError(new Exception(
                                "exception during read line:\"" + tempString +
                                        "\""));
                        } else {
                            lineInfor[0] =
                                tempString.substring(0, splite);
                            lineInfor[1] =
                                tempString.substring(splite + 1);
                            // The key is compared before trimming, so "encrypt =x" is stored as an
                            // ordinary property named "encrypt" and not as the encrypted text.
                            if (false == "encrypt".equals(lineInfor[0])) {
                                properties.put(lineInfor[0].trim(),
                                    lineInfor[1].trim());
                            } else {
                                encryptedLicense = lineInfor[1].trim();
                            }
                        }
                    }
                }

                String licenseInfor =
                    DESClient.decrypt(encryptedLicense);
                String[] licenseComponent =
                    licenseInfor.split("`");
                // String.split never returns an empty array for a non-empty input, so in practice
                // this rejects a file with no plain properties.
                if (licenseComponent.length == 0 ||
                        properties.size() == 0) {
                    return "the license verified incorrect! license file changed!";
                }
                // Together with the next loop, this requires the plain properties and the
                // decrypted components to match as a set. For example, decrypted "a=1`b=2" passes
                // with lines a=1 and b=2, but fails if the file also has c=3 or changes b to 3.
                for (String key : properties.keySet()) {
                    boolean foundProp = false;
                    for (String lis : licenseComponent) {
                        if (null != lis &&
                                lis.equals(key +
                                        "=" +
                                        properties.get(key))) {
                            foundProp = true;
                            break;
                        }
                    }
                    if (false == foundProp) {
                        return "the license verified incorrect! " + key +
                                " changed!";
                    }
                }
                // every encrypted entry must also appear as a plain property
                for (String lis : licenseComponent) {
                    boolean foundLisComponent = false;
                    for (String key : properties.keySet()) {
                        if (null != lis &&
                                lis.equals(key +
                                        "=" +
                                        properties.get(key))) {
                            foundLisComponent = true;
                            break;
                        }
                    }
                    if (false == foundLisComponent) {
                        return "the license verified incorrect! license file changed!";
                    }
                }

                boolean startCheck = true;

                // A missing end_time leaves startCheck true, and the later parse of a null string
                // throws, giving "-1". Only an empty value or "disable" in any letter case turns
                // the end check off.
                String endStr = properties.get("end_time");
                if ("".equals(endStr) ||
                        (null != endStr &&
                                "disable".equals(endStr.toLowerCase()))) {
                    startCheck = false;
                }
                Calendar now = Calendar.getInstance();
                Calendar start = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("yyyy-MM-dd");

                // start_time is required, since a missing value makes parse throw. The date is
                // parsed as local midnight, so the license becomes valid from the start of that
                // day.
                start.setTime(simpleDateFormat.parse(properties.get("start_time")));

                if (now.before(start)) {
                    return "the time verified incorrect! out of time!";
                }

                if (true == startCheck) {
                    Calendar end = Calendar.getInstance();
                    end.setTime(simpleDateFormat.parse(properties.get("end_time")));

                    // end_time is also local midnight, so the license is already rejected at any
                    // moment during the end day itself.
                    if (now.after(end)) {
                        return "the time verified incorrect! out of time!";
                    }
        
                }
             
                // a license with an end time needs no serial check
                if (true == startCheck) {
                    // Time-limited licenses are accepted here without any hardware check. Only
                    // licenses without an end time go on to the serial check.
                    return null;
                }

                String operationName = getOsName();
                if (null != operationName) {
                    operationName = operationName.toLowerCase();
                }
                // getOsName never returns null, so operationName is safe to use here. An empty
                // name falls through to the unknown-system branch.
                if (operationName.startsWith("linux")) {
                    List<String> diskIdList = listDiskUuids();
                    if (null == diskIdList || 0 == diskIdList.size()) {
                        return "the serial verified incorrect ! unable to get serial from os!";
                    }
                    boolean foundSerial = false;
                    // Each line of the ls listing is tested with a substring match, so the serial
                    // only needs to appear somewhere in one line. A missing serial property makes
                    // contains throw a NullPointerException.
                    for (String diskId : diskIdList) {
                        if (true ==
                                diskId.contains(properties.get("serial"))) {
                            foundSerial = true;
                        }
                    }
                    if (false == foundSerial) {
                        return "the serial verified incorrect ! serial not equal!";
                    }
                } else if (operationName.startsWith("aix")) {
                    String diskId = readUnameSerial();
                    if (null == diskId || "".equals(diskId)) {
                        return "the serial verified incorrect ! unable to get serial from os!";
                    }

                    // On AIX the serial must equal the first trimmed line of uname -u exactly,
                    // unlike the substring match used on Linux.
                    if (!diskId.equals(properties.get("serial"))) {
                        return "the serial verified incorrect ! serial not equal!";
                    }
                } else if (operationName.startsWith("win")) {
                    // Windows hosts are accepted without reading any serial.
                    return null;
                } else {
                    return "the serial verified incorrect !unknown operation system!";
                }
            } catch (Exception e) {
                throw e;
            } finally {
                if (null != br) {
                    try {
                        br.close();
                    } catch (Exception e) {
                        // ignore.
                    }
                }
            }
        } else {
            return "license file cannot be read!";
        }
        // Reached only by Linux or AIX hosts whose serial check passed.
        return null;
    }

    /**
     * return system info.
     * 
     * @return the os name, or "" when unknown
     */
    private String getOsName() {
        String osName = "";
        if (System.getProperty("os.name") != null)
            osName = System.getProperty("os.name");
        return osName;
    }

    private List<String> listDiskUuids() throws Exception {
        List<String> result = new ArrayList<String>();
        InputStreamReader is = null;
        LineNumberReader input = null;
        try {
            // Each output line, including the "total" header line that ls -l prints, is returned
            // unparsed. The Linux check above only needs a substring of these lines.
            Process p = Runtime.getRuntime().exec("ls -l /dev/disk/by-uuid");
            is = new InputStreamReader(p.getInputStream(), "utf-8");
            input = new LineNumberReader(is);
            String line;
            while ((line = input.readLine()) != null) {
                result.add(line);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (null != input) {
                    input.close();
                }
                if (null != is) {
                    is.close();
                }
            } catch (Exception e) {
                // ignore.
            }
        }
        return result;
    }

    private String readHardwareSerial() throws Exception {
        String serialStr = new String("");
        InputStreamReader is = null;
        LineNumberReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("lshal");
            is = new InputStreamReader(p.getInputStream(), "utf-8");
            input = new LineNumberReader(is);
            String line;
            while ((line = input.readLine()) != null) {
                if (line.toLowerCase().contains("system.hardware.serial")) {
                    String[] numTemp = line.split("=");
                    if (numTemp.length > 1) {
                        serialStr = numTemp[1].trim();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (null != input) {
                    input.close();
                }
                if (null != is) {
                    is.close();
                }
            } catch (Exception e) {
                // ignore.
            }
        }
        return serialStr;
    }

    private String readUnameSerial() throws Exception {
        String serialStr = new String("");
        InputStreamReader is = null;
        LineNumberReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("uname -u");
            is = new InputStreamReader(p.getInputStream(), "utf-8");
            input = new LineNumberReader(is);
            String line;
            // Only the first line of output is kept, after trimming. With no output, the result is
            // "", which verifyLicense reports as being unable to get the serial.
            while ((line = input.readLine()) != null) {
                serialStr = line.trim();
                break;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (null != input) {
                    input.close();
                }
                if (null != is) {
                    is.close();
                }
            } catch (Exception e) {
                // ignore.
            }
        }
        return serialStr;
    }

    /**
     * @param args args[0] is the license file path
     */
    public static void main(String[] args) {
        LicenseVerifier lv = new LicenseVerifier();
        try {
            // Prints "null" for a valid license, or one of "0", "-1" or "-2". A missing argument
            // throws, and its stack trace is printed.
            System.out.println(lv.verifyProp(args[0]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * log error next to the license file.
     */
    private void logError(Exception e){
        if (null != licensePath) {
            File licenseFile = new File(licensePath);
            File errorLogFile =
                new File(licenseFile.getParent() +
                        System.getProperty("file.separator") +
                        "lice-error.log");
            FileWriter fw = null;
            try {
                // The log file is created on first use, and each entry is then appended because
                // the writer is opened in append mode. Any IOException while logging is swallowed
                // so that logging can never change the verification result.
                if (false == errorLogFile.exists()) {
                    errorLogFile.createNewFile();
                }
                if (false == errorLogFile.isDirectory()) {
                    StackTraceElement[] trace = e.getStackTrace();
                    String line = "";
                    for (StackTraceElement s : trace) {
                        line = line + s.toString() + "\n";
                    }
                    fw = new FileWriter(errorLogFile, true);
                    SimpleDateFormat simpleDateFormat =
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Timestamps always use the fixed GMT+8 zone, whatever the host's own time
                    // zone is.
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                    fw.write(simpleDateFormat.format(new Date()) + "  " +
                            e + " at:\n" + line);
                }
            } catch (IOException e1) {
                // ignore.
            } finally {
                if (null != fw) {
                    try {
                        fw.close();
                    } catch (IOException e1) {
                        // ignore.
                    }
                }
            }
        }
    }
}
