/*
 * Mutable tally for one migration run: a public counter for each kind of copied record, plus error
 * messages collected in place of exceptions.
 */
package com.belrirex.neoforge.storage;

import java.util.ArrayList;
import java.util.List;

public class MigrationResult {
    public int playersMigrated;
    public int warningsMigrated;
    public int bansMigrated;
    public int mutesMigrated;
    public int ipHistoryMigrated;
    public int ipBansMigrated;
    public int auditsMigrated;
    public List<String> errors = new ArrayList<>();
}
