/*
 * Registers edge cache servers in the edgeCacheTokens directory, routes client IPv4 addresses to
 * the best-matching live server, and issues AES-encrypted download tokens and stream ciphers for
 * blobs. Every directory access opens a session under Framework.doPrivileged and closes it with
 * try-with-resources. getToken is the shared lookup behind getServer, updateServer and
 * registerServer. Routing reads all entries through getEdgeCacheServers and scores each server's
 * semicolon-separated ranges with inRanges and inRange, keeping the longest matching prefix. Token
 * keys are SHA-256 digests, 32 bytes long, so the constructor first tries to lift the JCE
 * restriction that would reject 256-bit AES keys.
 */
package com.renterio.edgecache.service;

import com.google.gson.Gson;
import com.renterio.edgecache.model.EdgeServerConfiguration;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.util.SubnetUtils;
import org.apache.xerces.impl.dv.util.Base64;
import org.renterio.connect.identity.LogicalInstanceIdentifier;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.DocumentModelList;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.core.blob.BlobManager;
import org.renterio.ecm.core.blob.ManagedBlob;
import org.renterio.ecm.directory.Session;
import org.renterio.ecm.directory.api.DirectoryService;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.model.DefaultComponent;

/**
 * Default implementation of the EdgeCacheService
 */
public class EdgeCacheServiceImpl extends DefaultComponent implements EdgeCacheService {

    private static final long serialVersionUID = 14861634984034462L;

    private static final Log log = LogFactory.getLog(EdgeCacheServiceImpl.class);

    /**
     * Id of the directory
     */
    public static final String DIRECTORY_NAME = "edgeCacheTokens";

    private static final String AES = "AES";

    /**
     * Used only by the stream methods; the string methods ask for plain "AES" and take the
     * provider's default mode with no IV.
     */
    protected static final String AES_CBC_PKCS5_PADDING = AES + "/CBC/PKCS5Padding";

    /**
     * Milliseconds added to the current time to build the "expire" field of a download token: a
     * token issued at time t carries t + 3600000 by default.
     */
    protected long expirationInterval = 3600000; // Default 1h

    /**
     * Runs the JCE policy change on every instantiation; repeating it is harmless because the
     * field is only written while it still reads TRUE.
     */
    public EdgeCacheServiceImpl() {
        setUnlimitedJCEPolicy();
    }

    /*
     * Remove JCE Unlimited Strength confidential data length restriction
     */
    protected static void setUnlimitedJCEPolicy() {
        // Reads the private static isRestricted flag of javax.crypto.JceSecurity by reflection and
        // flips it to FALSE. On a JVM where that class or field is absent or inaccessible, the
        // failure is logged at debug level and construction continues with whatever policy is in
        // force.
        try {
            Field field = Class.forName("javax.crypto.JceSecurity").getDeclaredField("isRestricted");
            field.setAccessible(true);
            if (Boolean.TRUE.equals(field.get(null))) {
                log.info("Setting JCE Unlimited Strength");
                field.set(null, Boolean.FALSE);
            }
        } catch (ReflectiveOperationException | SecurityException | IllegalArgumentException e) {
            log.debug("Cannot check/set JCE Unlimited Strength", e);
        }
    }

    @Override
    public EdgeServerConfiguration pingServer(final String tokenId) {
        // Passing all nulls leaves url, ranges and TTL unchanged, so the call only records a ping
        // and persists it.
        updateServer(tokenId, null, null, null);
        return EdgeServerConfiguration.getSingleton();
    }

    @Override
    public void updateServer(final String tokenId, final String ipRanges, final String url, final Integer ttl) {
        // Unknown tokens return silently without an error, so callers cannot tell an unregistered
        // server from a successful update.
        EdgeCacheServer currentToken = getToken(tokenId, EdgeCacheServer.TOKEN_FIELD);
        if (currentToken == null) {
            // Not a registered server.
            return;
        }
        if (url != null) {
            currentToken.setUrl(url);
        }
        if (ipRanges != null) {
            // Ranges are validated before anything is changed on the token, so an invalid value
            // throws without saving the url or TTL given in the same call.
            if (!validateRanges(ipRanges)) {
                throw new IllegalArgumentException("ipRanges");
            }
            currentToken.setIpRanges(ipRanges);
        }
        if (ttl != null) {
            currentToken.setTTL(ttl);
        }
        // The ping is recorded on the in-memory object first, then saved together with the other
        // changes in one privileged session.
        currentToken.ping();
        Framework.doPrivileged(() -> {
            DirectoryService directoryService = Framework.getService(DirectoryService.class);
            try (Session session = directoryService.open(DIRECTORY_NAME)) {
                currentToken.save(session);
            }
        });
    }

    @Override
    public EdgeCacheServer registerServer(final String deviceId, final String ipRanges, final String url,
            final Integer ttl) {
        // Registration is keyed by device id: a device that is already registered gets its
        // existing entry back, and the ranges, url and TTL passed in are ignored.
        EdgeCacheServer currentToken = getToken(deviceId, EdgeCacheServer.DEVICE_ID_FIELD);
        if (currentToken != null) {
            return currentToken;
        }

        if (!validateRanges(ipRanges)) {
            throw new IllegalArgumentException("IP Ranges is invalid");
        }

        return Framework.doPrivileged(() -> {
            DirectoryService directoryService = Framework.getService(DirectoryService.class);
            try (Session session = directoryService.open(DIRECTORY_NAME)) {
                // Generate the token.
                EdgeCacheServer token = new EdgeCacheServer(deviceId, url, ipRanges, ttl, session);
                log.debug(String.format("Generated unique token for a Edge Cache (url, ipRanges, deviceId) triplet: "
                        + "('%s', '%s', '%s'), returning it.", url, ipRanges, deviceId));
                return token;
            }
        });
    }

    public boolean validateRanges(String ipRanges) {
        Boolean result = true;
        Pattern p = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(\\/(\\d{1,2}))?");
        for (String range : ipRanges.split(";")) {
            Matcher m = p.matcher(range.trim());
            // A failed match breaks out at once. An out-of-range number instead only clears result
            // through the non-short-circuit &, and checking continues.
            if (m.matches() && m.group(0).length() == range.trim().length()) {
                for (int i = 1; i < 5; i++) {
                    result = result & Integer.valueOf(m.group(i)) < 256;
                }
                if (m.group(6) != null) {
                    result = result & Integer.valueOf(m.group(6)) < 33;
                }
            } else {
                result = false;
                break;
            }
        }
        return result;
    }

    @Override
    public EdgeCacheServer getServer(final String tokenId) {
        return getToken(tokenId, EdgeCacheServer.TOKEN_FIELD);
    }

    /**
     * Looks up an entry whose given column equals the value. It returns null when there is no
     * match and throws RenterioException when more than one entry matches, so each column value is
     * expected to be unique.
     */
    public EdgeCacheServer getToken(final String tokenId, final String field) {
        return Framework.doPrivileged(() -> {
            DirectoryService directoryService = Framework.getService(DirectoryService.class);
            try (Session session = directoryService.open(DIRECTORY_NAME)) {
                Map<String, Serializable> filter = new HashMap<>();
                filter.put(field, tokenId);
                DocumentModelList tokens = session.query(filter);
                if (!tokens.isEmpty()) {
                    if (tokens.size() > 1) {
                        throw new RenterioException(String.format(
                                "Found multiple tokens for the tokenId '%s', " + "this is inconsistent.", tokenId));
                    }
                    return new EdgeCacheServer(tokens.get(0));
                } else {
                    log.debug(String.format(
                            "No Edge Cache registration found for tokenId: '%s', returning null.", tokenId));
                    return null;
                }
            }
        });
    }

    @Override
    public void unregisterServer(final String token) {
        Framework.doPrivileged(() -> {
            DirectoryService directoryService = Framework.getService(DirectoryService.class);
            try (Session session = directoryService.open(DIRECTORY_NAME)) {
                // Deletes the directory entry whose id is the given value.
                session.deleteEntry(token);
                log.info(String.format("Unregister Edge Cache: '%s' from the back-end.", token));
            }
        });
    }

    protected Integer inRange(String range, String ip) {
        String mask = "32";
        if (range.contains("/")) {
            mask = range.split("/")[1];
            range = range.split("/")[0];
        } else if (ip.equals(range)) {
            return 32;
        }
        SubnetUtils utils = new SubnetUtils(range + "/" + mask);
        if (utils.getInfo().isInRange(ip)) {
            return Integer.valueOf(mask);
        }
        return 0;
    }

    protected Integer inRanges(String ranges, String ip) {
        Integer result = 0;
        for (String range : ranges.split(";")) {
            Integer current = inRange(range.trim(), ip);
            if (current > result) {
                result = current;
            }
        }
        return result;
    }

    @Override
    public EdgeCacheServer getEdgeCacheServerForIpV4(String ip) {
        List<EdgeCacheServer> servers = getEdgeCacheServers();
        Integer current = 0;
        EdgeCacheServer result = null;
        Integer resultMask = 0;
        for (EdgeCacheServer server : servers) {
            if (!server.alive()) {
                continue;
            }
            String ranges = server.getIpRanges();
            current = inRanges(ranges, ip);
            if (current > resultMask) {
                resultMask = current;
                result = server;
            }
        }
        return result;
    }

    @Override
    public List<EdgeCacheServer> getEdgeCacheServers() {
        return Framework.doPrivileged(() -> {
            DirectoryService directoryService = Framework.getService(DirectoryService.class);
            try (Session session = directoryService.open(DIRECTORY_NAME)) {
                Map<String, Serializable> filter = new HashMap<>();
                Map<String, String> orderBy = new HashMap<>();
                // Results are sorted descending on the creation date column, which decides which
                // server wins a routing tie.
                orderBy.put(EdgeCacheServer.CREATION_DATE_FIELD, "desc");
                List<EdgeCacheServer> list = new LinkedList<>();
                // An empty filter matches every entry; the empty set means no column is matched by
                // substring.
                DocumentModelList docs = session.query(filter, Collections.emptySet(), orderBy);
                for (DocumentModel doc : docs) {
                    list.add(new EdgeCacheServer(doc));
                }
                return list;
            }
        });
    }

    @Override
    public byte[] getBinaryKey(String digest) {
        try {
            // Binds the blob digest to this instance's CLID2 through SHA-256. An unregistered
            // instance raises NoCLID, which is logged and rethrown as RenterioException.
            return DigestUtils.sha256(LogicalInstanceIdentifier.instance().getCLID2() + digest);
        } catch (LogicalInstanceIdentifier.NoCLID e) {
            log.error("EdgeCache Service requires a registered instance of Renterio");
            throw new RenterioException(e);
        }
    }

    @Override
    public String getDownloadToken(EdgeCacheServer server, Blob blob) {
        return getDownloadToken(server, blob, BlobManager.UsageHint.DOWNLOAD);
    }

    @Override
    public String getDownloadToken(EdgeCacheServer server, Blob blob, BlobManager.UsageHint usage) {
        // Only managed blobs with a known server get a token; anything else, including a null
        // server, returns null.
        if (blob instanceof ManagedBlob && server != null) {
            ManagedBlob managedBlob = (ManagedBlob) blob;
            Map<String, Object> params = new HashMap<>();
            params.put("binaryKey", Base64.encode(getBinaryKey(blob.getDigest())));
            params.put("digest", blob.getDigest());
            params.put("providerId", managedBlob.getProviderId());
            params.put("mimetype", blob.getMimeType());
            params.put("filename", blob.getFilename());
            params.put("expire", String.valueOf(new Date().getTime() + expirationInterval));
            params.put("usage", usage.name());
            // The token is the JSON of these fields encrypted under getTokenKey, a key derived
            // from this server's device id and the blob digest. A token is therefore specific to
            // one server and one blob.
            return encryptString(getTokenKey(server, blob.getDigest()), new Gson().toJson(params));
        }
        return null;
    }

    @Override
    public byte[] getTokenKey(EdgeCacheServer server, String digest) {
        // SHA-256 yields 32 bytes, so every token key is an AES-256 key.
        return DigestUtils.sha256(server.getDeviceId() + digest);
    }

    private SecretKeySpec getKey(byte[] key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The key length must be one the AES cipher accepts, for example 16 or 32 bytes; otherwise
        // cipher init throws InvalidKeyException.
        return new SecretKeySpec(key, AES);
    }

    @Override
    public String decryptString(byte[] key, String value) {
        try {
            // Must use the same plain "AES" transformation as encryptString, since no IV or mode
            // travels with the ciphertext.
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.DECRYPT_MODE, getKey(key));
            // Expects the Base64 text produced by encryptString and returns the plaintext as
            // UTF-8. A wrong key or altered input typically surfaces as BadPaddingException,
            // wrapped in RenterioException.
            return new String(cipher.doFinal(Base64.decode(value)), "UTF-8");
        } catch (NoSuchPaddingException | NoSuchAlgorithmException
                | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidKeySpecException
                | UnsupportedEncodingException e) {
            throw new RenterioException(e);
        }
    }

    @Override
    public String encryptString(byte[] key, String value) {
        try {
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(key));
            byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
            return Base64.encode(encrypted);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException
                | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidKeySpecException
                | UnsupportedEncodingException e) {
            throw new RenterioException(e);
        }
    }

    /*
     * Writes the IV length and the IV before the encrypted content.
     */
    @Override
    public OutputStream encryptStream(byte[] key, OutputStream output) {
        try {
            DataOutputStream data = new DataOutputStream(output);
            // No IV is supplied, so the cipher generates a fresh random one for each stream.
            Cipher enc = Cipher.getInstance(AES_CBC_PKCS5_PADDING);
            enc.init(Cipher.ENCRYPT_MODE, getKey(key));
            byte[] iv = enc.getIV();
            // The header is a 4-byte big-endian length followed by the IV bytes, the exact layout
            // decryptStream reads back.
            data.writeInt(iv.length);
            data.write(iv);
            // Wraps the raw output rather than the DataOutputStream. The caller must close the
            // returned stream, because closing it writes the final padded block.
            return new CipherOutputStream(output, enc);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException
                | InvalidKeySpecException | IOException e) {
            throw new RenterioException(e);
        }
    }

    @Override
    public void decryptStream(byte[] key, InputStream input, OutputStream output) {
        try {
            DataInputStream data = new DataInputStream(input);
            int ivLen = data.readInt();
            // A zero or negative length is rejected before any allocation or read.
            if (ivLen > 0) {
                byte[] iv = new byte[ivLen];
                data.readFully(iv);
                Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5_PADDING);
                cipher.init(Cipher.DECRYPT_MODE, getKey(key), new IvParameterSpec(iv));
                // Reads the ciphertext straight after the IV from the same underlying stream,
                // which is consumed and closed when this block ends.
                try (InputStream cipherIn = new CipherInputStream(input, cipher)) {
                    IOUtils.copy(cipherIn, output);
                } catch (IOException e) {
                    Throwable cause = e.getCause();
                    // A padding failure reaches here wrapped in an IOException; its message is
                    // lifted into the RenterioException so the cause is visible.
                    if (cause instanceof BadPaddingException) {
                        throw new RenterioException(cause.getMessage(), e);
                    }
                    throw new RenterioException(e);
                }
            } else {
                throw new RenterioException("Invalid IV length: " + ivLen);
            }
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException
                | InvalidKeySpecException | IOException | InvalidAlgorithmParameterException e) {
            throw new RenterioException(e);
        }
    }

}
