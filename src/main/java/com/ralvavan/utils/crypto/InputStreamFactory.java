/*
 * Opens files under one document folder either directly or through AESUtils, depending on whether
 * the folder is encrypted. One shared instance lives in a static field, and
 * getInstance(documentPath, key) rebuilds it when it gains a path or key it lacked. The
 * constructor fixes the encrypted state once. When the folder is encrypted, it also loads
 * trailer.key into a map from file name to integer arrays. The createInputStream overloads choose
 * a reading path from that state and the file extension, and the PDF methods look up the file name
 * in the map to get offsets and sizes.
 */
package com.ralvavan.utils.crypto;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import javax.crypto.Cipher;

public class InputStreamFactory {

    private static InputStreamFactory _sinstance = null;

    /**
     * This is static, so each constructor run overwrites it, and getInstance(documentPath, key)
     * reads it to decide whether to rebuild.
     */
    private static byte[] _aesKey = null;

    /**
     * Keyed by bare file name, without the directory, so files with the same name in different
     * folders share one entry.
     */
    private Map<String, int[]> _pdfDecryptDetails;
    private String _documentPath;
    private String _key;
    private boolean _crypted;

    private InputStreamFactory(String documentPath, String key) {
        _key = key;
        _documentPath = documentPath;
        // Encryption is on only when the key is non-empty and trailer.key exists in the folder; a
        // key with no trailer file gives an unencrypted factory. _aesKey is set before the trailer
        // is read because decrypteTrailerFile uses it.
        if (key != null && !key.equals("") && new File(_documentPath + File.separator + "trailer.key").exists()) {
            _aesKey = AESUtils.base64Decode(key.toCharArray());
            _pdfDecryptDetails = new HashMap<String, int[]>();
            decrypteTrailerFile();
            _crypted = true;
        } else {
            _aesKey = null;
            _pdfDecryptDetails = new HashMap<String, int[]>();
            _crypted = false;
        }
    }

    public static InputStreamFactory getInstance() {
        if (_sinstance == null) {
            _sinstance = new InputStreamFactory(null, null);
        }

        return _sinstance;
    }
    
    /**
     * Returns the existing instance and ignores the arguments, except when there is none, when it
     * has no path and a non-empty path is given, or when the static key is null and a non-empty
     * key is given; other path or key values are ignored until release().
     */
    public static InputStreamFactory getInstance(String documentPath, String key) {
        if (_sinstance == null || (_sinstance._documentPath == null && !TextUtils.isEmpty(documentPath))
                || (_aesKey == null && !TextUtils.isEmpty(key))) {
            _sinstance = new InputStreamFactory(documentPath, key);
        }

        return _sinstance;
    }

    protected void decrypteTrailerFile() {
        if (new File(_documentPath + File.separator + "trailer.key").exists()) {
            InputStream trailer = AESUtils.decryptFile(_documentPath + File.separator + "trailer.key", _aesKey);
            BufferedReader br = new BufferedReader(new InputStreamReader(trailer));
            String strLine;

            //Read File Line By Line
            try {
                // Each line is split on ';'. The first field becomes the map key and the rest are
                // parsed as ints, so "doc.pdf;100;5;2048" stores doc.pdf -> {100, 5, 2048}. A
                // non-numeric field throws NumberFormatException out of the constructor.
                while ((strLine = br.readLine()) != null) {
                    String[] detailsString = strLine.split(";");
                    int position[] = new int[detailsString.length - 1];
                    for (int i = 0; i < position.length; i++) {
                        position[i] = Integer.parseInt(detailsString[i + 1]);
                    }
                    _pdfDecryptDetails.put(detailsString[0], position);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(br);
            }
        }
    }

    public InputStream createInputStream(File file) {
        InputStream stream = null;

        try {
            if (!_crypted) {
                stream = new FileInputStream(file);
            } else {
                // In encrypted mode only names ending in .xml or .proj take the whole-file path;
                // every other name, including names with no extension, takes the image path.
                if (file.getAbsolutePath().endsWith(".xml") || file.getAbsolutePath().endsWith(".proj")) {
                    stream = createFileInputStream(file);
                } else {
                    stream = createImageInputStream(file);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return stream;
    }

    public InputStream createInputStream(InputStream inputStream) {
        if (_crypted) {
            return AESUtils.decryptFile(inputStream, _aesKey);
        } else {
            return inputStream;
        }
    }

    public InputStream createInputStream(String Path) {
        InputStream stream = null;

        try {
            if (!_crypted) {
                stream = new FileInputStream(Path);
            } else {
                if (Path.endsWith(".xml") || Path.endsWith(".proj")) {
                    stream = createFileInputStream(Path);
                } else {
                    stream = createImageInputStream(Path);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return stream;
    }

    /**
     * Passes the fixed arguments 0 and 528 to AESUtils.decryptFile, unlike createFileInputStream,
     * which passes none.
     */
    public InputStream createImageInputStream(String Path) {
        InputStream stream = null;
        try {
            if (_crypted) {
                stream = AESUtils.decryptFile(Path, 0, 528, _aesKey);
            } else {
                stream = new FileInputStream(Path);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return stream;
    }
    
    public InputStream createImageInputStream(File file) {
        InputStream stream = null;
        try {
            if (_crypted) {
                stream = AESUtils.decryptFile(file, 0, 528, _aesKey);
            } else {
                stream = new FileInputStream(file);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return stream;
    }

    public InputStream createFileInputStream(String Path) {
        InputStream stream = null;
        try {
            if (_crypted) {
                stream = AESUtils.decryptFile(Path, _aesKey);
            } else {
                stream = new FileInputStream(Path);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return stream;
    }
    
    public InputStream createFileInputStream(File file) {
        InputStream stream = null;
        try {
            if (_crypted) {
                stream = AESUtils.decryptFile(file, _aesKey);
            } else {
                stream = new FileInputStream(file);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return stream;
    }

    /**
     * Field 0 of the entry is passed as the offset and is also the number of bytes read into temp
     * and dropped; the result length is cipher.getOutputSize(field 2). With {100, 5, 2048} it
     * skips 100 bytes, then reads up to getOutputSize(2048) bytes. Returns null when unencrypted
     * or when the name is not in the map.
     */
    public byte[] getPdfDecryptedData(String path) {
        if (_crypted) {
            File f = new File(path);
            String fileName = f.getName();
            String correctPath = Uri.fromFile(f).getPath();
            if (_pdfDecryptDetails.containsKey(fileName) && _crypted) {
                Cipher cipher = AESUtils.getCipherOfKey(_aesKey);
                int[] details = _pdfDecryptDetails.get(fileName);
                int resultSize = cipher.getOutputSize(details[2]);
                byte[] temp = new byte[details[0]];
                byte[] result = new byte[resultSize];
                InputStream stream = null;
                try {
                    stream = AESUtils.decryptFile(correctPath, details[0], details[2], _aesKey);
                    stream.read(temp, 0, details[0]);
                    stream.read(result, 0, resultSize);
                    return result;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(stream);
                }

                return result;
            }
        }
        return null;
    }

    /**
     * Returns 0 on a miss, but 0 can also be a stored value, so 0 alone does not mean the name is
     * unknown.
     */
    public int getPdfOffsetCrypted(String path) {
        if (_crypted) {
            File f = new File(path);
            String fileName = f.getName();
            if (_pdfDecryptDetails.containsKey(fileName) && _crypted) {
                return _pdfDecryptDetails.get(fileName)[0];
            }
        }
        return 0;
    }

    public int getSizeCryptedOf(String path) {
        if (_crypted) {
            File f = new File(path);
            String fileName = f.getName();
            if (_pdfDecryptDetails.containsKey(fileName) && _crypted) {
                return _pdfDecryptDetails.get(fileName)[2];
            }
        }
        return 0;
    }

    /**
     * Gives the same length that getPdfDecryptedData allocates for its result.
     */
    public int getResultSizeDecryptedOf(String path) {
        if (_crypted) {
            File f = new File(path);
            String fileName = f.getName();
            if (_pdfDecryptDetails.containsKey(fileName) && _crypted) {

                Cipher cipher = AESUtils.getCipherOfKey(_aesKey);
                return cipher.getOutputSize(_pdfDecryptDetails.get(fileName)[2]);

            }
        }
        return 0;
    }

    /**
     * Only drops the instance; the static _aesKey keeps its value, which the next
     * getInstance(documentPath, key) call checks.
     */
    public static void release() {
        _sinstance = null;
    }

    /**
     * @return <code>true</code> if the zave is crypted.
     */
    public boolean isZaveCrypted() {
        return _crypted;
    }

    public String getKey() {
        return _key;
    }

    /**
     * @return _documentPath
     */
    public String getDocumentPath() {
        return _documentPath;
    }
}
