package com.norsavo.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import org.junit.jupiter.api.Test;

class VersionTest {

  @Test
  void readsThePublishedShapes() {
    assertEquals("2.1.1", Version.of("2.1.1").toString());
    assertEquals("2.1.0", Version.of("2.1").toString());
    assertEquals("2.1.0", Version.of("v2.1.0").toString());
    assertEquals("1.11.3", Version.of("1.11.3").toString());
    assertEquals("3.0.0", Version.of("3").toString());
    assertEquals("2.0.0-beta.2", Version.of(" 2.0.0-beta.2+7 ").toString());
    assertTrue(Version.of("2.0.0-beta.2").isPreRelease());
    assertEquals(Optional.empty(), Version.parse("two"));
    assertEquals(Optional.empty(), Version.parse(null));
    assertThrows(IllegalArgumentException.class, () -> Version.of("1.2.3.4.5"));
  }

  @Test
  void comparesNumbersAsNumbersAndPreReleasesFirst() {
    assertTrue(Version.of("2.10.0").isNewerThan(Version.of("2.9.0")));
    assertTrue(Version.of("2.0.0").isNewerThan(Version.of("2.0.0-rc.1")));
    assertTrue(Version.of("2.0.0-beta.10").isNewerThan(Version.of("2.0.0-beta.2")));
    assertTrue(Version.of("2.0.0-beta").isNewerThan(Version.of("2.0.0-alpha")));
    assertTrue(Version.of("2.0.0-alpha").isNewerThan(Version.of("2.0.0-1")));
    assertFalse(Version.of("2.1").isNewerThan(Version.of("2.1.0")));
  }

  @Test
  void trailingZerosAreTheSameVersion() {
    assertEquals(Version.of("2.1"), Version.of("2.1.0.0"));
    assertEquals(Version.of("2.1").hashCode(), Version.of("v2.1.0").hashCode());
    assertEquals(0, Version.of("0").compareTo(Version.of("0.0.0")));
    assertEquals(Version.of("2.0+1"), Version.of("2.0.0+9"));
  }
}
