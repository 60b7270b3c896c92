package com.norsavo.updater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Ed25519 signatures of releases: the publisher signs a statement naming the program, the
 * version, and the installer's SHA-256 and size, and a program that carries the publisher's
 * public key verifies it. Keys and signatures are written in Base64.
 *
 * <p>{@link #main(String[])} is the publisher's command-line tool for making keys, signing
 * installers and checking signatures.</p>
 */
public final class ReleaseSignature {

    private static final String ALGORITHM = "Ed25519";

    private ReleaseSignature() {
    }

    /**
     * The exact text that is signed, for one release of one program.
     */
    public static String statement(String app, String version, String sha256, long size) {
        // A null argument becomes empty and then fails the checks below, so it never reaches a
        // signature.
        String name = app == null ? "" : app.strip();
        String hash = sha256 == null ? "" : sha256.strip().toLowerCase(Locale.ROOT);
        // A version is signed as the updater spells it when it verifies (Version#toString), so
        // "v2.0" and "2.0.0" sign the same statement.
        String number = version == null ? ""
                : Version.parse(version).map(Version::toString).orElse(version.strip());
        // a name that hides a line break could hide another field as well
        if (name.isEmpty() || name.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Not a program's name: " + app);
        }
        // Only these characters are allowed, so a version cannot carry a line break or an '=';
        // "1.4.0-beta+2" passes, as "1.4.0-beta".
        if (!number.matches("[0-9A-Za-z.+-]{1,64}")) {
            throw new IllegalArgumentException("Not a version: " + version);
        }
        // The hash is lowercased first, so uppercase and lowercase hex sign the same statement.
        if (!hash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Not a SHA-256: " + sha256);
        }
        // An empty file has no size to sign.
        if (size <= 0) {
            throw new IllegalArgumentException("Not a file size: " + size);
        }
        // Signatures are made over these exact bytes. Changing the header, the order, a key name
        // or the final newline makes every published signature fail.
        return "desktop-updater release v1\n"
                + "app=" + name + "\n"
                + "version=" + number + "\n"
                + "sha256=" + hash + "\n"
                + "size=" + size + "\n";
    }

    /**
     * Whether {@code publicKey} is a Base64 Ed25519 public key.
     */
    public static boolean isPublicKey(String publicKey) {
        try {
            // Decoding bad Base64 throws IllegalArgumentException, which counts as not a key.
            // strip drops a pasted line break.
            KeyFactory.getInstance(ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey.strip())));
            return true;
        } catch (GeneralSecurityException | RuntimeException notAKey) {
            return false;
        }
    }

    /**
     * Whether {@code signature} is the signature, by the holder of {@code publicKey}, of the
     * statement for this release. Any malformed input counts as not valid.
     */
    public static boolean verify(String publicKey, String signature, String app,
                                 String version, String sha256, long size) {
        // An app, version, hash or size that statement rejects also makes the signature not valid,
        // rather than throwing.
        try {
            PublicKey key = KeyFactory.getInstance(ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey.strip())));
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(key);
            verifier.update(statement(app, version, sha256, size).getBytes(StandardCharsets.UTF_8));
            // strip drops the newline that the sign command writes after the signature.
            return verifier.verify(Base64.getDecoder().decode(signature.strip()));
        } catch (GeneralSecurityException | RuntimeException notValid) {
            // a garbled key and a garbled signature are the same outcome
            return false;
        }
    }

    /** Signs a release with the private key. */
    public static String sign(String privateKey, String app, String version, String sha256, long size)
            throws GeneralSecurityException {
        // Unlike verify, a malformed private key throws here, so that a publisher sees why signing
        // failed.
        PrivateKey key = KeyFactory.getInstance(ALGORITHM)
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey.strip())));
        Signature signer = Signature.getInstance(ALGORITHM);
        signer.initSign(key);
        signer.update(statement(app, version, sha256, size).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /** Makes a fresh key pair: the private key, then the public key, both in Base64. */
    public static String[] generate() throws GeneralSecurityException {
        KeyPair pair = KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair();
        // The private key comes first; keygen relies on index 0 being the private key.
        return new String[]{
                Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()),
                Base64.getEncoder().encodeToString(pair.getPublic().getEncoded())
        };
    }

    private static final String USAGE = """
            The publisher's side of desktop-updater's release signatures.

              keygen --key < file>
                  Makes a new key pair. The private key is written to < file> (never over an existing one);
                  the public key is printed, to be given to the program: .signedBy("...").
              public --key < file>
                  Prints the public key of a key file.
              sign   --key < file> --app <name> --version <x.y.z> --file <installer> [--out < file>]
                  Signs an installer. The signature goes to <installer>.sig unless --out says otherwise.
              verify --public <key> --app <name> --version <x.y.z> --file <installer> [--sig < file>]
                  Says whether a signature is the publisher's. Exit code 0 when it is.

            Keep the key file out of every repository, and keep a copy somewhere safe: programs that carry
            its public key accept no release signed with another.
            """;

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /** Runs the command line and returns its exit code. */
    static int run(String[] args) {
        try {
            if (args.length == 0) {
                System.out.print(USAGE);
                // Exit code 2 means usage or failure; 1 is kept for a signature that is not valid.
                return 2;
            }
            // Options are read before the command is looked at, so malformed pairs fail under any
            // command.
            Map<String, String> options = options(args);
            return switch (args[0]) {
                case "keygen" -> {
                    Path file = Path.of(need(options, "key"));
                    String[] pair = generate();
                    Properties keys = new Properties();
                    keys.setProperty("private", pair[0]);
                    keys.setProperty("public", pair[1]);
                    // The key file's folder is created before the file.
                    if (file.toAbsolutePath().getParent() != null) {
                        Files.createDirectories(file.toAbsolutePath().getParent());
                    }
                    // CREATE_NEW: an existing key file is never overwritten
                    try (OutputStream out = Files.newOutputStream(file, StandardOpenOption.CREATE_NEW)) {
                        keys.store(out, "desktop-updater release signing key. Secret: keep it out of every repository.");
                    }
                    // Only the public key is printed; the private key stays in the file.
                    System.out.println(pair[1]);
                    yield 0;
                }
                case "public" -> {
                    System.out.println(key(Path.of(need(options, "key")), "public"));
                    yield 0;
                }
                case "sign" -> {
                    Path file = Path.of(need(options, "file"));
                    String signature = sign(key(Path.of(need(options, "key")), "private"),
                            need(options, "app"), need(options, "version"), sha256(file), Files.size(file));
                    Path out = options.containsKey("out") ? Path.of(options.get("out"))
                            : file.resolveSibling(file.getFileName() + ".sig");
                    // Base64 is plain ASCII.
                    Files.writeString(out, signature + "\n", StandardCharsets.US_ASCII);
                    System.out.println(out.toAbsolutePath());
                    yield 0;
                }
                case "verify" -> {
                    Path file = Path.of(need(options, "file"));
                    Path sig = options.containsKey("sig") ? Path.of(options.get("sig"))
                            : file.resolveSibling(file.getFileName() + ".sig");
                    boolean valid = verify(need(options, "public"),
                            Files.readString(sig, StandardCharsets.US_ASCII),
                            need(options, "app"), need(options, "version"),
                            sha256(file), Files.size(file));
                    System.out.println(valid ? "valid" : "NOT VALID");
                    yield valid ? 0 : 1;
                }
                default -> {
                    System.err.println("Unknown command: " + args[0]);
                    System.err.print(USAGE);
                    yield 2;
                }
            };
        } catch (IOException | GeneralSecurityException | RuntimeException failure) {
            // Any failure becomes a single message line and exit code 2, with no stack trace.
            System.err.println(failure.getClass().getSimpleName() + ": " + failure.getMessage());
            return 2;
        }
    }

    /** The options after the command, read as {@code --name value} pairs. */
    private static Map<String, String> options(String[] args) {
        Map<String, String> options = new HashMap<>();
        // Index 0 is the command and is skipped. A name with no value after it is rejected, and a
        // repeated name keeps its last value.
        for (int i = 1; i < args.length; i += 2) {
            if (!args[i].startsWith("--") || i + 1 >= args.length) {
                throw new IllegalArgumentException("Expected --name value pairs, got: " + args[i]);
            }
            options.put(args[i].substring(2), args[i + 1]);
        }
        return options;
    }

    private static String need(Map<String, String> options, String name) {
        String value = options.get(name);
        // A blank value counts as missing.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("--" + name + " is missing");
        }
        return value;
    }

    /**
     * The {@code public} or {@code private} key from a key file written by {@code keygen}.
     */
    private static String key(Path file, String which) throws IOException {
        Properties keys = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            keys.load(in);
        }
        String key = keys.getProperty(which);
        if (key == null || key.isBlank()) {
            throw new IOException(file + " is not a key file made by keygen");
        }
        return key;
    }

    /** The file's SHA-256, in lowercase hex. */
    private static String sha256(Path file) throws IOException, GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            // Reading in 64 KiB blocks keeps a large installer from being held in memory all at
            // once.
            byte[] buffer = new byte[65536];
            int read;
            // read gives -1 only at the end, so a read of 0 bytes just loops.
            while ((read = in.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        // Lowercase hex, as statement requires.
        return HexFormat.of().formatHex(digest.digest());
    }
}
