/** Checks for program updates from a release source and, with consent, installs the update. */
module com.norsavo.updater {
  // The panel is a JavaFX control, so JavaFX is in the module's contract: a program placing
  // the panel reads ButtonType from javafx.scene.control without declaring a requires of its
  // own.
  requires transitive javafx.controls;

  exports com.norsavo.updater;

  // The package of the JavaFX panel; the requires transitive above exists for the programs that
  // place it.
  exports com.norsavo.updater.fx;
}
