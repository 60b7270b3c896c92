package com.norsavo.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReleaseSignatureTest {

  @TempDir Path folder;

  // Runs the tool's command line and gives its exit code and what it printed.
  private static String[] run(String... args) {
    var printed = new ByteArrayOutputStream();
    var out = System.out;
    var err = System.err;
    System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
    System.setErr(new PrintStream(printed, true, StandardCharsets.UTF_8));
    try {
      int code = ReleaseSignature.run(args);
      return new String[] {String.valueOf(code), printed.toString(StandardCharsets.UTF_8).strip()};
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
  }

  @Test
  void keygenPublicSignAndVerify() throws Exception {
    var key = folder.resolve("keys/release.key").toString();
    var installer = folder.resolve("Setup-2.0.0.exe");
    Files.write(installer, new byte[] {1, 2, 3, 4, 5});

    var keygen = run("keygen", "--key", key);
    assertEquals("0", keygen[0]);
    assertTrue(ReleaseSignature.isPublicKey(keygen[1]));
    assertEquals(keygen[1], run("public", "--key", key)[1]);
    assertEquals("2", run("keygen", "--key", key)[0], "an existing key file is never overwritten");

    var sign = run("sign", "--key", key, "--app", "Demo", "--version", "2.0.0", "--file", installer.toString());
    assertEquals("0", sign[0]);
    assertTrue(Files.isRegularFile(Path.of(installer + ".sig")));

    String[] verify = {"verify", "--public", keygen[1], "--app", "Demo", "--version", "2.0.0",
        "--file", installer.toString()};
    assertEquals("0", run(verify)[0]);
    assertEquals("valid", run(verify)[1]);

    Files.write(installer, new byte[] {1, 2, 3, 4, 6});
    var changed = run(verify);
    assertEquals("1", changed[0]);
    assertEquals("NOT VALID", changed[1]);

    verify[4] = "Other";
    Files.write(installer, new byte[] {1, 2, 3, 4, 5});
    assertEquals("1", run(verify)[0], "the signature names the program");

    // Signed with the tag's spelling, the signature verifies as the updater spells the version.
    run("sign", "--key", key, "--app", "Demo", "--version", "v2.0", "--file", installer.toString());
    assertTrue(ReleaseSignature.verify(keygen[1], Files.readString(Path.of(installer + ".sig")), "Demo",
        Version.of("v2.0").toString(), Download.sha256(installer), Files.size(installer)));
  }

  @Test
  void unknownCommandsAndMissingOptionsExitTwo() {
    assertEquals("2", run("frobnicate")[0]);
    assertEquals("2", run()[0]);
    var missing = run("keygen", "--out", "release.key");
    assertEquals("2", missing[0]);
    assertTrue(missing[1].contains("--key is missing"), missing[1]);
    assertEquals("2", run("sign", "--key")[0]);
  }
}
