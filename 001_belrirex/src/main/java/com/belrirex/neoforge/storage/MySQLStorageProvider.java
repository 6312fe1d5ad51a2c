/*
 * Stores moderation data in MySQL tables behind the StorageProvider interface: warnings, player
 * and IP bans, mutes, IP history, player names, an audit log and trusted IPs. The constructor
 * builds a HikariCP pool from config values and then creates any missing tables. Most methods
 * borrow a pooled connection, run one parameterized statement and release everything through
 * try-with-resources. Database errors are logged and turned into a default result (false, 0, an
 * empty list, an empty string or null) rather than thrown. Ban and mute checks delete expired rows
 * as a side effect, and player bans extend to IP bans through ip_history, so only IPs already
 * recorded by logPlayerIP are covered.
 */
package com.belrirex.neoforge.storage;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belrirex.neoforge.BelriRexMod;
import com.belrirex.neoforge.hikari.HikariConfig;
import com.belrirex.neoforge.hikari.HikariDataSource;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every SQL statement names its table as the configured prefix followed by a fixed base name such
 * as "warnings" or "bans".
 */
public class MySQLStorageProvider
  implements StorageProvider
{
  /**
   * Stays null when pool creation failed. Each later getConnection call then throws a
   * NullPointerException inside its try block, the catch logs it, and the method returns its
   * default.
   */
  private final HikariDataSource dataSource;
  private final BelriRexMod mod;
  /**
   * Read once from config and concatenated straight into table names, so it must form a valid
   * MySQL identifier when joined with the base names.
   */
  private final String prefix;
  /**
   * Written into the server_id column on most inserts. No query here filters on it, so reads
   * return rows written by every server that uses the same tables.
   */
  private final String serverId;
  /**
   * Used only to turn reason lists into JSON text for the reasons columns and back.
   */
  private final Gson gson;
  /**
   * The anonymous TypeToken subclass keeps the generic type List<String> at runtime, so Gson
   * builds a list of strings instead of a raw list.
   */
  private static final Type STRING_LIST_TYPE = new TypeToken<List<String>>() {

  }.getType();

  /**
   * Reads every setting from the config manager, builds the pool, then creates the tables. A
   * failure is logged instead of thrown, so construction always finishes even when the database is
   * unreachable.
   */
  public MySQLStorageProvider(BelriRexMod mod) {
    this.mod = mod;
    this.prefix = mod.getConfigManager().getMySQLTablePrefix();
    this.serverId = mod.getConfigManager().getServerName();
    this.gson = new Gson();

    // A local variable lets the final field be assigned exactly once, whether or not the try block
    // succeeds.
    HikariDataSource poolSource = null;

    try {
      HikariConfig config = new HikariConfig();


      // The driver is named by class name, so that exact class must be on the classpath for the
      // pool to load it.
      config.setDriverClassName("com.belrirex.neoforge.mysql.cj.jdbc.Driver");


      config.setJdbcUrl("jdbc:mysql://" + mod.getConfigManager().getMySQLHost() + ":" + 
          mod.getConfigManager().getMySQLPort() + "/" + 
          mod.getConfigManager().getMySQLDatabase() + 
          "?sslMode=PREFERRED&characterEncoding=UTF-8&autoReconnect=true");
      
      config.setUsername(mod.getConfigManager().getMySQLUsername());
      config.setPassword(mod.getConfigManager().getMySQLPassword());
      // The pool-size and timeout values pass through unchanged from config. HikariCP reads the
      // timeout and lifetime values as milliseconds.
      config.setMaximumPoolSize(mod.getConfigManager().getMySQLMaxPoolSize());
      config.setMinimumIdle(mod.getConfigManager().getMySQLMinIdle());
      config.setConnectionTimeout(mod.getConfigManager().getMySQLConnectionTimeout());
      config.setIdleTimeout(mod.getConfigManager().getMySQLIdleTimeout());
      config.setMaxLifetime(mod.getConfigManager().getMySQLMaxLifetime());
      config.setPoolName("BelriRex-MySQL");


      // Any exception from here or from the config calls above goes to the catch, which leaves
      // poolSource null.
      poolSource = new HikariDataSource(config);
    } catch (Exception e) {

      // Only the exception message is logged here, without the stack trace.
      mod.getLogger().error("Failed to initialize MySQL connection pool: {}", e.getMessage());
      mod.getLogger().error("Check your MySQL settings in config/belrirex.toml. Storage will be unavailable.");
    } 

    this.dataSource = poolSource;
    // This must run after the field is assigned because initTables reads this.dataSource. It
    // returns at once when the pool is null.
    initTables();
  }

  /**
   * Runs on every start. CREATE TABLE IF NOT EXISTS leaves existing tables untouched, so any
   * column or index change made in these statements never reaches a database where the table
   * already exists.
   */
  private void initTables() {
    if (this.dataSource == null)
      return; 
    try (Connection conn = this.dataSource.getConnection(); 
        Statement stmt = conn.createStatement()) {
      
      // Each call to addWarning adds a row. The auto-increment id is what removeWarning deletes
      // by, and uuid holds the 36-character UUID.toString() form.
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + this.prefix + "warnings` (" + 
          "`id` INT AUTO_INCREMENT PRIMARY KEY," + 
          "`uuid` VARCHAR(36) NOT NULL," + 
          "`reason` TEXT NOT NULL," + 
          "`issuer` VARCHAR(64) NOT NULL," + 
          "`timestamp` BIGINT NOT NULL," + 
          "`server_id` VARCHAR(64) NOT NULL DEFAULT ''," + 
          "INDEX idx_uuid (uuid)" + 
          ")");

      
      // The uuid primary key allows one ban per player, so re-banning overwrites the row. reasons
      // holds a JSON array. expires is -1 for a permanent ban or an epoch-millisecond deadline.
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + this.prefix + "bans` (" + 
          "`uuid` VARCHAR(36) PRIMARY KEY," + 
          "`reasons` TEXT NOT NULL," + 
          "`timestamp` BIGINT NOT NULL," + 
          "`expires` BIGINT NOT NULL DEFAULT -1," + 
          "`server_id` VARCHAR(64) NOT NULL DEFAULT ''" + 
          ")");

      
      // One mute row per player, with a single reason and issuer. expires follows the same -1 or
      // epoch-millisecond rule as bans.
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + this.prefix + "mutes` (" + 
          "`uuid` VARCHAR(36) PRIMARY KEY," + 
          "`reason` TEXT NOT NULL," + 
          "`issuer` VARCHAR(64) NOT NULL," + 
          "`timestamp` BIGINT NOT NULL," + 
          "`expires` BIGINT NOT NULL DEFAULT -1," + 
          "`server_id` VARCHAR(64) NOT NULL DEFAULT ''" + 
          ")");

      
      // The composite key keeps one row per player and IP pair. VARCHAR(45) fits the longest
      // textual IPv6 form. idx_ip serves the ip_address IN (...) lookups in getAltsByIPs.
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + this.prefix + "ip_history` (" + 
          "`uuid` VARCHAR(36) NOT NULL," + 
          "`ip_address` VARCHAR(45) NOT NULL," + 
          "`timestamp` BIGINT NOT NULL," + 
          "`server_id` VARCHAR(64) NOT NULL DEFAULT ''," + 
          "PRIMARY KEY (uuid, ip_address)," + 
          "INDEX idx_ip (ip_address)" + 
          ")");

      
      // Keyed by IP, so a second ban of the same address overwrites the first. associated_uuid may
      // be null.
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + this.prefix + "ip_bans` (" + 
          "`ip_address` VARCHAR(45) PRIMARY KEY," + 
          "`associated_uuid` VARCHAR(36)," + 
          "`reasons` TEXT NOT NULL," + 
          "`timestamp` BIGINT NOT NULL," + 
          "`expires` BIGINT NOT NULL DEFAULT -1," + 
          "`server_id` VARCHAR(64) NOT NULL DEFAULT ''" + 
          ")");

      
      // reason is the only nullable text column here, so audit entries may be written with a null
      // reason.
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + this.prefix + "audit_log` (" + 
          "`id` INT AUTO_INCREMENT PRIMARY KEY," + 
          "`action` VARCHAR(64) NOT NULL," + 
          "`target` VARCHAR(255) NOT NULL," + 
          "`executor` VARCHAR(64) NOT NULL," + 
          "`reason` TEXT," + 
          "`timestamp` BIGINT NOT NULL," + 
          "`server_id` VARCHAR(64) NOT NULL DEFAULT ''," + 
          "INDEX idx_target (target)" + 
          ")");

      
      // One row per UUID, holding the latest name and last_seen time written by logPlayerName.
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + this.prefix + "players` (" + 
          "`uuid` VARCHAR(36) PRIMARY KEY," + 
          "`player_name` VARCHAR(32) NOT NULL," + 
          "`last_seen` BIGINT NOT NULL," + 
          "`server_id` VARCHAR(64) NOT NULL DEFAULT ''," + 
          "INDEX idx_name (player_name)" + 
          ")");

      
      // Unlike the other tables, this one has no server_id column, and the inserts below never set
      // added_by.
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS `" + this.prefix + "trusted_ips` (" + 
          "`player_uuid` VARCHAR(36) NOT NULL," + 
          "`ip_address` VARCHAR(45) NOT NULL," + 
          "`added_by` VARCHAR(36)," + 
          "`timestamp` BIGINT NOT NULL," + 
          "PRIMARY KEY (`player_uuid`, `ip_address`)" + 
          ")");
    }
    catch (Exception e) {
      
      // All the CREATE statements share one try, so the first failure skips every table after it.
      // The full stack trace is printed in addition to the log line.
      this.mod.getLogger().error("Failed to initialize MySQL tables: {}", e.getMessage());
      e.printStackTrace();
    } 
  }
  
  /**
   * Turns a reason list into JSON text for the reasons columns. For example, ["spam","grief"] is
   * stored as that JSON array.
   */
  private String toJson(List<String> list) {
    return this.gson.toJson(list);
  }
  
  /**
   * Returns a fresh empty list for null, empty or unparsable text, so callers of getBanReasons and
   * getIPBanReasons can iterate the result without a failure check.
   */
  private List<String> fromJson(String json) {
    if (json == null || json.isEmpty())
      return new ArrayList<>(); 
    try {
      return this.gson.fromJson(json, STRING_LIST_TYPE);
    }
    catch (Exception e) {
      return new ArrayList<>();
    } 
  }

  /**
   * Does nothing. Connection settings are read only in the constructor.
   */
  @Override
  public void reload() {}

  /**
   * The null and isClosed checks let this run after a failed start or a second time without
   * calling close on a missing or closed pool.
   */
  @Override
  public void close() {
    if (this.dataSource != null && !this.dataSource.isClosed()) {
      this.dataSource.close();
    }
  }

  /**
   * Always inserts a new row stamped with the current time, so warnings accumulate until removed
   * or purged.
   */
  @Override
  public void addWarning(UUID uuid, String reason, String issuer) {
    String sql = "INSERT INTO `" + this.prefix + "warnings` (uuid, reason, issuer, timestamp, server_id) " + 
      "VALUES (?, ?, ?, ?, ?)";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      ps.setString(2, reason);
      ps.setString(3, issuer);
      ps.setLong(4, System.currentTimeMillis());
      ps.setString(5, this.serverId);
      ps.executeUpdate();
    }
    catch (Exception e) {
      
      this.mod.getLogger().error("MySQL addWarning error: {}", e.getMessage());
    } 
  }

  /**
   * Returns one map per warning with the keys id, reason, issuer and timestamp, oldest first. That
   * order defines the 1-based numbering used by removeWarning. On error the list holds whatever
   * rows were read before the failure.
   */
  @Override
  public List<Map<String, Object>> getWarningsList(UUID uuid) {
    List<Map<String, Object>> warnings = new ArrayList<>();
    String sql = "SELECT id, reason, issuer, timestamp FROM `" + this.prefix + "warnings` " + 
      "WHERE uuid = ? ORDER BY timestamp ASC";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          Map<String, Object> w = new HashMap<>();
          w.put("id", rs.getInt("id"));
          w.put("reason", rs.getString("reason"));
          w.put("issuer", rs.getString("issuer"));
          w.put("timestamp", rs.getLong("timestamp"));
          warnings.add(w);
        } 
      } 
    } catch (Exception e) {

      this.mod.getLogger().error("MySQL getWarningsList error: {}", e.getMessage());
    } 
    
    return warnings;
  }

  /**
   * Counts every warning for the player regardless of age. Returns 0 both when there are none and
   * when the query fails.
   */
  @Override
  public int getWarningCount(UUID uuid) {
    String sql = "SELECT COUNT(*) FROM `" + this.prefix + "warnings` WHERE uuid = ?";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          return rs.getInt(1);
        }
      } 
    } catch (Exception e) {

      this.mod.getLogger().error("MySQL getWarningCount error: {}", e.getMessage());
    } 
    
    return 0;
  }

  /**
   * Counts only warnings newer than expiryMs. With now = 1,000,000 and expiryMs = 200,000 the
   * threshold is 800,000, so a warning stamped 800,000 counts and one stamped 799,999 does not.
   */
  @Override
  public int getActiveWarningCount(UUID uuid, long expiryMs) {
    // A zero or negative window counts all warnings, the same as getWarningCount.
    if (expiryMs <= 0L) {
      return getWarningCount(uuid);
    }
    long threshold = System.currentTimeMillis() - expiryMs;
    String sql = "SELECT COUNT(*) FROM `" + this.prefix + "warnings` WHERE uuid = ? AND timestamp >= ?";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      ps.setLong(2, threshold);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          return rs.getInt(1);
        }
      } 
    } catch (Exception e) {

      this.mod.getLogger().error("MySQL getActiveWarningCount error: {}", e.getMessage());
    } 
    
    return 0;
  }

  /**
   * Resolves a 1-based position in the oldest-first list to a row id, then deletes by that id. For
   * example, oldBasedIndex 2 becomes list index 1, the second-oldest warning. Positions 0 or
   * below, or past the end, return false without touching the database.
   */
  @Override
  public boolean removeWarning(UUID uuid, int oneBasedIndex) {
    List<Map<String, Object>> warnings = getWarningsList(uuid);
    int index = oneBasedIndex - 1;
    
    if (index < 0 || index >= warnings.size()) {
      return false;
    }
    
    Map<String, Object> w = warnings.get(index);
    Object idObj = w.get("id");
    if (idObj == null) {
      return false;
    }
    
    // The id was stored as an Integer boxed as Object. Going through Number avoids depending on
    // the exact boxed type.
    int id = ((Number)idObj).intValue();
    String sql = "DELETE FROM `" + this.prefix + "warnings` WHERE id = ?";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setInt(1, id);
      // True only when a row was deleted. Returns false if the row disappeared between the lookup
      // above and this delete.
      return (ps.executeUpdate() > 0);
    }
    catch (Exception e) {
      
      this.mod.getLogger().error("MySQL removeWarning error: {}", e.getMessage());
      return false;
    } 
  }

  /**
   * Deletes every warning for the player across all server_id values.
   */
  @Override
  public void clearWarnings(UUID uuid) {
    String sql = "DELETE FROM `" + this.prefix + "warnings` WHERE uuid = ?";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      ps.executeUpdate();
    }
    catch (Exception e) {
      
      this.mod.getLogger().error("MySQL clearWarnings error: {}", e.getMessage());
    } 
  }

  /**
   * Reports a ban unless none exists or a timed ban has passed its expiry. Any query failure
   * reports not banned.
   */
  @Override
  public boolean isBanned(UUID uuid) {
    String sql = "SELECT expires FROM `" + this.prefix + "bans` WHERE uuid = ?";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          return false;
        }
        
        long expires = rs.getLong("expires");
        // Only positive values are deadlines, so -1 (permanent) never expires. With expires =
        // 5,000, the row is deleted at now = 5,001 but still counts as a ban at exactly 5,000.
        if (expires > 0L && System.currentTimeMillis() > expires) {
          // unbanPlayer borrows its own pool connection while this one is still held. It removes
          // only the bans row, and any IP bans copied from it expire on their own through
          // isIPBanned.
          unbanPlayer(uuid);
          return false;
        } 
        
        return true;
      } 
    } catch (Exception e) {

      this.mod.getLogger().error("MySQL isBanned error: {}", e.getMessage());
      return false;
    } 
  }

  /**
   * Inserts or overwrites the player's ban as permanent (expires forced to -1 on update too), then
   * bans every IP in the player's history with the same reasons.
   */
  @Override
  public void banPlayer(UUID uuid, List<String> reasons) {
    String sql = "INSERT INTO `" + this.prefix + "bans` (uuid, reasons, timestamp, expires, server_id) " + 
      "VALUES (?, ?, ?, -1, ?) " + 
      "ON DUPLICATE KEY UPDATE reasons=VALUES(reasons), timestamp=VALUES(timestamp), " + 
      "expires=-1, server_id=VALUES(server_id)";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      ps.setString(2, toJson(reasons));
      ps.setLong(3, System.currentTimeMillis());
      ps.setString(4, this.serverId);
      ps.executeUpdate();
    }
    catch (Exception e) {
      
      this.mod.getLogger().error("MySQL banPlayer error: {}", e.getMessage());
    } 
    
    // This runs after the catch, so the IP bans are written even if the player ban insert failed.
    // A player with no logged IPs gets no IP bans.
    List<String> playerIPs = getPlayerIPs(uuid);
    for (String ip : playerIPs) {
      banIP(ip, uuid.toString(), reasons);
    }
  }


  /**
   * Stores a timed ban ending durationMs from now. For example, at now = 1,000 with durationMs =
   * 3,600,000, expires becomes 3,601,000.
   */
  @Override
  public void tempBanPlayer(UUID uuid, List<String> reasons, long durationMs) {
    long expires = System.currentTimeMillis() + durationMs;
    String sql = "INSERT INTO `" + this.prefix + "bans` (uuid, reasons, timestamp, expires, server_id) " + 
      "VALUES (?, ?, ?, ?, ?) " + 
      "ON DUPLICATE KEY UPDATE reasons=VALUES(reasons), timestamp=VALUES(timestamp), " + 
      "expires=VALUES(expires), server_id=VALUES(server_id)";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      ps.setString(2, toJson(reasons));
      ps.setLong(3, System.currentTimeMillis());
      ps.setLong(4, expires);
      ps.setString(5, this.serverId);
      ps.executeUpdate();
    }
    catch (Exception e) {
      
      this.mod.getLogger().error("MySQL tempBanPlayer error: {}", e.getMessage());
    } 
    
    List<String> playerIPs = getPlayerIPs(uuid);
    for (String ip : playerIPs) {
      // Each IP ban gets the same deadline as the player ban, so they lapse together.
      banIP(ip, uuid.toString(), reasons, expires);
    }
  }


  /**
   * Removes only the player's bans row. IP bans made by banPlayer or tempBanPlayer stay in place.
   * unbanPlayerAndIPs removes both.
   */
  @Override
  public void unbanPlayer(UUID uuid) {
    String sql = "DELETE FROM `" + this.prefix + "bans` WHERE uuid = ?";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      ps.executeUpdate();
    }
    catch (Exception e) {
      
      this.mod.getLogger().error("MySQL unbanPlayer error: {}", e.getMessage());
    } 
  }

  /**
   * Has the same effect as unbanPlayer: the whole ban row, reasons included, is deleted.
   */
  @Override
  public void clearBanRecord(UUID uuid) {
    unbanPlayer(uuid);
  }

  /**
   * Returns 0 when no ban row exists or on error, -1 for a permanent ban, otherwise the
   * epoch-millisecond deadline. It does not check whether that deadline has already passed.
   */
  @Override
  public long getBanExpiry(UUID uuid) {
    String sql = "SELECT expires FROM `" + this.prefix + "bans` WHERE uuid = ?";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          return 0L;
        }
        
        return rs.getLong("expires");
      } 
    } catch (Exception e) {

      this.mod.getLogger().error("MySQL getBanExpiry error: {}", e.getMessage());
      return 0L;
    } 
  }

  /**
   * Decodes the stored JSON reasons. Returns an empty list when the player has no ban, the JSON is
   * bad, or the query fails.
   */
  @Override
  public List<String> getBanReasons(UUID uuid) {
    String sql = "SELECT reasons FROM `" + this.prefix + "bans` WHERE uuid = ?";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          return fromJson(rs.getString("reasons"));
        }
      } 
    } catch (Exception e) {

      this.mod.getLogger().error("MySQL getBanReasons error: {}", e.getMessage());
    } 
    
    return new ArrayList<>();
  }

  /**
   * Upserts a permanent mute. The update branch also resets expires to -1, so this turns an
   * existing timed mute into a permanent one.
   */
  @Override
  public void mutePlayer(UUID uuid, String reason, String issuer) {
    String sql = "INSERT INTO `" + this.prefix + "mutes` (uuid, reason, issuer, timestamp, expires, server_id) " + 
      "VALUES (?, ?, ?, ?, -1, ?) " + 
      "ON DUPLICATE KEY UPDATE reason=VALUES(reason), issuer=VALUES(issuer), " + 
      "timestamp=VALUES(timestamp), expires=-1, server_id=VALUES(server_id)";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      ps.setString(2, reason);
      ps.setString(3, issuer);
      ps.setLong(4, System.currentTimeMillis());
      ps.setString(5, this.serverId);
      ps.executeUpdate();
    }
    catch (Exception e) {
      
      this.mod.getLogger().error("MySQL mutePlayer error: {}", e.getMessage());
    } 
  }

  /**
   * Upserts a mute ending durationMs from now. For example, at now = 10,000 with durationMs =
   * 60,000, expires becomes 70,000, replacing any earlier deadline.
   */
  @Override
  public void tempMutePlayer(UUID uuid, String reason, String issuer, long durationMs) {
    long expires = System.currentTimeMillis() + durationMs;
    String sql = "INSERT INTO `" + this.prefix + "mutes` (uuid, reason, issuer, timestamp, expires, server_id) " + 
      "VALUES (?, ?, ?, ?, ?, ?) " + 
      "ON DUPLICATE KEY UPDATE reason=VALUES(reason), issuer=VALUES(issuer), " + 
      "timestamp=VALUES(timestamp), expires=VALUES(expires), server_id=VALUES(server_id)";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      ps.setString(2, reason);
      ps.setString(3, issuer);
      ps.setLong(4, System.currentTimeMillis());
      ps.setLong(5, expires);
      ps.setString(6, this.serverId);
      ps.executeUpdate();
    }
    catch (Exception e) {
      
      this.mod.getLogger().error("MySQL tempMutePlayer error: {}", e.getMessage());
    } 
  }

  /**
   * Deletes the player's mute row, if there is one.
   */
  @Override
  public void unmutePlayer(UUID uuid) {
    String sql = "DELETE FROM `" + this.prefix + "mutes` WHERE uuid = ?";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      ps.executeUpdate();
    }
    catch (Exception e) {
      
      this.mod.getLogger().error("MySQL unmutePlayer error: {}", e.getMessage());
    } 
  }

  /**
   * Same lazy-expiry rule as isBanned: a positive expires in the past deletes the mute and reports
   * not muted, while -1 never expires.
   */
  @Override
  public boolean isMuted(UUID uuid) {
    String sql = "SELECT expires FROM `" + this.prefix + "mutes` WHERE uuid = ?";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          return false;
        }
        
        long expires = rs.getLong("expires");
        if (expires > 0L && System.currentTimeMillis() > expires) {
          unmutePlayer(uuid);
          return false;
        } 
        
        return true;
      } 
    } catch (Exception e) {

      this.mod.getLogger().error("MySQL isMuted error: {}", e.getMessage());
      return false;
    } 
  }

  /**
   * Returns "" both when no mute exists and when the query fails, so the two cases cannot be told
   * apart from the result alone.
   */
  @Override
  public String getMuteReason(UUID uuid) {
    String sql = "SELECT reason FROM `" + this.prefix + "mutes` WHERE uuid = ?";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          return rs.getString("reason");
        }
      } 
    } catch (Exception e) {

      this.mod.getLogger().error("MySQL getMuteReason error: {}", e.getMessage());
    } 
    
    return "";
  }

  /**
   * Returns 0 when no mute exists or on error, -1 for a permanent mute, otherwise the deadline in
   * epoch milliseconds.
   */
  @Override
  public long getMuteExpiry(UUID uuid) {
    String sql = "SELECT expires FROM `" + this.prefix + "mutes` WHERE uuid = ?";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          return 0L;
        }
        
        return rs.getLong("expires");
      } 
    } catch (Exception e) {

      this.mod.getLogger().error("MySQL getMuteExpiry error: {}", e.getMessage());
      return 0L;
    } 
  }

  /**
   * INSERT IGNORE skips a pair that already exists, so the timestamp stays at the first time this
   * player was seen on this IP. purgeIPHistory therefore ages rows by first sighting, not last.
   */
  @Override
  public void logPlayerIP(UUID uuid, String ip) {
    String sql = "INSERT IGNORE INTO `" + this.prefix + "ip_history` (uuid, ip_address, timestamp, server_id) " + 
      "VALUES (?, ?, ?, ?)";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      ps.setString(2, ip);
      ps.setLong(3, System.currentTimeMillis());
      ps.setString(4, this.serverId);
      ps.executeUpdate();
    }
    catch (Exception e) {
      
      this.mod.getLogger().error("MySQL logPlayerIP error: {}", e.getMessage());
    } 
  }

  /**
   * The upsert refreshes the name, last_seen and server_id on every call. getUUIDByName relies on
   * last_seen, and purgeInactivePlayers uses it to decide who is inactive.
   */
  @Override
  public void logPlayerName(UUID uuid, String name) {
    String sql = "INSERT INTO `" + this.prefix + "players` (uuid, player_name, last_seen, server_id) " + 
      "VALUES (?, ?, ?, ?) " + 
      "ON DUPLICATE KEY UPDATE player_name=VALUES(player_name), " + 
      "last_seen=VALUES(last_seen), server_id=VALUES(server_id)";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      ps.setString(2, name);
      ps.setLong(3, System.currentTimeMillis());
      ps.setString(4, this.serverId);
      ps.executeUpdate();
    }
    catch (Exception e) {
      
      this.mod.getLogger().error("MySQL logPlayerName error: {}", e.getMessage());
    } 
  }

  /**
   * Returns every recorded IP for the player in no guaranteed order. banPlayer, tempBanPlayer and
   * unbanPlayerAndIPs all take their IP sets from here.
   */
  @Override
  public List<String> getPlayerIPs(UUID uuid) {
    List<String> ips = new ArrayList<>();
    String sql = "SELECT ip_address FROM `" + this.prefix + "ip_history` WHERE uuid = ?";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          ips.add(rs.getString("ip_address"));
        }
      } 
    } catch (Exception e) {

      this.mod.getLogger().error("MySQL getPlayerIPs error: {}", e.getMessage());
    } 
    
    return ips;
  }

  /**
   * Returns null when the UUID has never been logged or the query fails.
   */
  @Override
  public String getPlayerName(UUID uuid) {
    String sql = "SELECT player_name FROM `" + this.prefix + "players` WHERE uuid = ?";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, uuid.toString());
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          return rs.getString("player_name");
        }
      } 
    } catch (Exception e) {

      this.mod.getLogger().error("MySQL getPlayerName error: {}", e.getMessage());
    } 
    
    return null;
  }

  /**
   * The name match ignores case. If several UUIDs have held the name, the one with the latest
   * last_seen wins. A stored UUID that cannot be parsed gives null.
   */
  @Override
  public UUID getUUIDByName(String name) {
    String sql = "SELECT uuid FROM `" + this.prefix + "players` WHERE LOWER(player_name) = LOWER(?) ORDER BY last_seen DESC LIMIT 1";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, name);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          try {
            return UUID.fromString(rs.getString("uuid"));
          }
          catch (IllegalArgumentException e) {
            return null;
          } 
        }
      } 
    } catch (Exception e) {

      this.mod.getLogger().error("MySQL getUUIDByName error: {}", e.getMessage());
    } 
    
    return null;
  }

  /**
   * Maps each UUID string found on any of the given IPs to the subset of those IPs it was seen on.
   * The owner of the IPs appears in the result too, because nothing excludes them.
   */
  @Override
  public Map<String, List<String>> getAltsByIPs(List<String> ips) {
    Map<String, List<String>> result = new HashMap<>();
    
    // An empty list would produce "IN ()", which is invalid SQL, so it returns early.
    if (ips == null || ips.isEmpty()) {
      return result;
    }

    // Builds one placeholder per IP. Three IPs give "?,?,?", and the same string is reused in both
    // queries.
    StringBuilder placeholders = new StringBuilder();
    for (int i = 0; i < ips.size(); i++) {
      if (i > 0)
        placeholders.append(","); 
      placeholders.append("?");
    } 
    String findSql = "SELECT DISTINCT uuid FROM `" + this.prefix + "ip_history` WHERE ip_address IN (" + 
      placeholders + ")";
    List<String> foundUUIDs = new ArrayList<>();
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(findSql)) {
      
      for (int i = 0; i < ips.size(); i++) {
        ps.setString(i + 1, ips.get(i));
      }

      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          foundUUIDs.add(rs.getString("uuid"));
        }
      } 
    } catch (Exception e) {

      this.mod.getLogger().error("MySQL getAltsByIPs (find) error: {}", e.getMessage());
      // If the first phase fails, an empty map is returned instead of running the per-UUID
      // queries.
      return result;
    } 

    // Second phase: for each UUID found, select which of the requested IPs it shares.
    String ipSql = "SELECT ip_address FROM `" + this.prefix + "ip_history` WHERE uuid = ? AND ip_address IN (" + 
      placeholders + ")";
    
    // One connection serves every per-UUID query, and a fresh statement is prepared for each UUID.
    try (Connection conn = this.dataSource.getConnection()) {
      for (String uuidStr : foundUUIDs) {
        try (PreparedStatement ps = conn.prepareStatement(ipSql)) {
          ps.setString(1, uuidStr);
          for (int i = 0; i < ips.size(); i++) {
            // Parameter 1 is the UUID, so the IPs shift up by one. With three IPs they fill
            // positions 2 to 4.
            ps.setString(i + 2, ips.get(i));
          }
          List<String> sharedIPs = new ArrayList<>();
          try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
              sharedIPs.add(rs.getString("ip_address"));
            }
          } 
          // UUIDs with no shared IPs in this query are left out of the map.
          if (!sharedIPs.isEmpty()) {
            result.put(uuidStr, sharedIPs);
          }
        } 
      } 
    } catch (Exception e) {

      // An error partway through keeps the entries already added, so the map may be partial.
      this.mod.getLogger().error("MySQL getAltsByIPs (shared IPs) error: {}", e.getMessage());
    } 
    
    return result;
  }

  /**
   * Permanent IP ban, written through the four-argument overload with expires -1.
   */
  @Override
  public void banIP(String ip, String associatedUUID, List<String> reasons) {
    banIP(ip, associatedUUID, reasons, -1L);
  }

  /**
   * Upserts by IP. A second ban of the same address replaces its associated UUID, reasons,
   * timestamp and expiry rather than merging them.
   */
  @Override
  public void banIP(String ip, String associatedUUID, List<String> reasons, long expires) {
    String sql = "INSERT INTO `" + this.prefix + "ip_bans` (ip_address, associated_uuid, reasons, timestamp, expires, server_id) " + 
      "VALUES (?, ?, ?, ?, ?, ?) " + 
      "ON DUPLICATE KEY UPDATE associated_uuid=VALUES(associated_uuid), " + 
      "reasons=VALUES(reasons), timestamp=VALUES(timestamp), " + 
      "expires=VALUES(expires), server_id=VALUES(server_id)";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, ip);
      ps.setString(2, associatedUUID);
      ps.setString(3, toJson(reasons));
      ps.setLong(4, System.currentTimeMillis());
      ps.setLong(5, expires);
      ps.setString(6, this.serverId);
      ps.executeUpdate();
    }
    catch (Exception e) {
      
      this.mod.getLogger().error("MySQL banIP error: {}", e.getMessage());
    } 
  }

  /**
   * Same lazy expiry as isBanned: a positive deadline in the past deletes the IP ban and reports
   * false.
   */
  @Override
  public boolean isIPBanned(String ip) {
    String sql = "SELECT expires FROM `" + this.prefix + "ip_bans` WHERE ip_address = ?";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, ip);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          return false;
        }
        
        long expires = rs.getLong("expires");
        if (expires > 0L && System.currentTimeMillis() > expires) {
          unbanIP(ip);
          return false;
        } 
        
        return true;
      } 
    } catch (Exception e) {

      this.mod.getLogger().error("MySQL isIPBanned error: {}", e.getMessage());
      return false;
    } 
  }

  /**
   * Decodes the JSON reasons for the IP. Returns an empty list when the IP is not banned, the JSON
   * is bad, or the query fails.
   */
  @Override
  public List<String> getIPBanReasons(String ip) {
    String sql = "SELECT reasons FROM `" + this.prefix + "ip_bans` WHERE ip_address = ?";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, ip);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          return fromJson(rs.getString("reasons"));
        }
      } 
    } catch (Exception e) {

      this.mod.getLogger().error("MySQL getIPBanReasons error: {}", e.getMessage());
    } 
    
    return new ArrayList<>();
  }

  /**
   * Deletes by address alone, whatever associated_uuid the row holds.
   */
  @Override
  public void unbanIP(String ip) {
    String sql = "DELETE FROM `" + this.prefix + "ip_bans` WHERE ip_address = ?";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setString(1, ip);
      ps.executeUpdate();
    }
    catch (Exception e) {
      this.mod.getLogger().error("MySQL unbanIP error: {}", e.getMessage());
    } 
  }


  /**
   * Reads the player's IP history, removes the player ban, then removes the ban on each of those
   * IPs. That includes IP bans whose associated_uuid is a different player.
   */
  @Override
  public void unbanPlayerAndIPs(UUID uuid) {
    List<String> playerIPs = getPlayerIPs(uuid);
    unbanPlayer(uuid);
    
    for (String ip : playerIPs) {
      unbanIP(ip);
    }
  }


  /**
   * Appends one audit row stamped with the current time. A null reason is accepted because that
   * column is nullable.
   */
  @Override
  public void addAuditLog(String action, String target, String executor, String reason) {
    String sql = "INSERT INTO `" + this.prefix + "audit_log` (action, target, executor, reason, timestamp, server_id) " + 
      "VALUES (?, ?, ?, ?, ?, ?)";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, action);
      ps.setString(2, target);
      ps.setString(3, executor);
      ps.setString(4, reason);
      ps.setLong(5, System.currentTimeMillis());
      ps.setString(6, this.serverId);
      ps.executeUpdate();
    }
    catch (Exception e) {
      
      this.mod.getLogger().error("MySQL addAuditLog error: {}", e.getMessage());
    } 
  }

  /**
   * Loads the whole audit table oldest first, with no limit. Each map holds action, target,
   * executor, reason (possibly null) and timestamp.
   */
  @Override
  public List<Map<String, Object>> getAuditLogs() {
    List<Map<String, Object>> logs = new ArrayList<>();
    String sql = "SELECT action, target, executor, reason, timestamp FROM `" + this.prefix + "audit_log` ORDER BY timestamp ASC";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql); 
        ResultSet rs = ps.executeQuery()) {
      
      while (rs.next()) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("action", rs.getString("action"));
        entry.put("target", rs.getString("target"));
        entry.put("executor", rs.getString("executor"));
        entry.put("reason", rs.getString("reason"));
        entry.put("timestamp", rs.getLong("timestamp"));
        logs.add(entry);
      } 
    } catch (Exception e) {

      this.mod.getLogger().error("MySQL getAuditLogs error: {}", e.getMessage());
    } 
    
    return logs;
  }

  /**
   * Matches target exactly, so the caller must pass the same string form that was used when the
   * entry was logged.
   */
  @Override
  public List<Map<String, Object>> getAuditLogsForTarget(String target) {
    List<Map<String, Object>> logs = new ArrayList<>();
    String sql = "SELECT action, target, executor, reason, timestamp FROM `" + this.prefix + "audit_log` " + 
      "WHERE target = ? ORDER BY timestamp ASC";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql)) {
      
      ps.setString(1, target);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          Map<String, Object> entry = new HashMap<>();
          entry.put("action", rs.getString("action"));
          entry.put("target", rs.getString("target"));
          entry.put("executor", rs.getString("executor"));
          entry.put("reason", rs.getString("reason"));
          entry.put("timestamp", rs.getLong("timestamp"));
          logs.add(entry);
        } 
      } 
    } catch (Exception e) {

      this.mod.getLogger().error("MySQL getAuditLogsForTarget error: {}", e.getMessage());
    } 
    
    return logs;
  }

  /**
   * Rows whose uuid text does not parse are skipped silently, so the list can be shorter than the
   * table.
   */
  @Override
  public List<UUID> getAllPlayerUUIDs() {
    List<UUID> uuids = new ArrayList<>();
    String sql = "SELECT uuid FROM `" + this.prefix + "players`";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql); 
        ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        try {
          uuids.add(UUID.fromString(rs.getString("uuid")));
        }
        catch (IllegalArgumentException ignored) {}
      }
    
    }
    catch (Exception e) {
      this.mod.getLogger().error("MySQL getAllPlayerUUIDs error: {}", e.getMessage());
    } 
    
    return uuids;
  }

  /**
   * Lists every IP ban row, including timed bans already past their deadline that no isIPBanned
   * call has removed yet.
   */
  @Override
  public List<String> getAllBannedIPs() {
    List<String> ips = new ArrayList<>();
    String sql = "SELECT ip_address FROM `" + this.prefix + "ip_bans`";
    
    try (Connection conn = this.dataSource.getConnection(); 
        PreparedStatement ps = conn.prepareStatement(sql); 
        ResultSet rs = ps.executeQuery()) {
      
      while (rs.next()) {
        ips.add(rs.getString("ip_address"));
      }
    } catch (Exception e) {

      this.mod.getLogger().error("MySQL getAllBannedIPs error: {}", e.getMessage());
    } 
    
    return ips;
  }

  // --- Purge Functions ---

  @Override
  public int purgeWarnings(long olderThanMs) {
    // Deletes warnings stamped before now minus olderThanMs and returns how many rows went. With
    // now = 1,000,000 and olderThanMs = 100,000, warnings older than 900,000 are removed.
    long threshold = System.currentTimeMillis() - olderThanMs;
    String sql = "DELETE FROM `" + this.prefix + "warnings` WHERE timestamp < ?";
    try (Connection conn = this.dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setLong(1, threshold);
      return ps.executeUpdate();
    } catch (Exception e) {
      this.mod.getLogger().error("MySQL purgeWarnings error: {}", e.getMessage());
      return 0;
    }
  }

  @Override
  public int purgeExpiredBans(long olderThanMs) {
    long threshold = System.currentTimeMillis() - olderThanMs;
    // Deletes timed bans whose deadline is before the threshold, and permanent bans issued before
    // it. With threshold = 900,000, a ban expiring at 850,000 is removed, one expiring at 950,000
    // stays, and a permanent ban from 800,000 is removed. Rows with expires = 0 match neither
    // branch.
    String sql = "DELETE FROM `" + this.prefix + "bans` WHERE (expires > 0 AND expires < ?) OR (expires = -1 AND timestamp < ?)";
    try (Connection conn = this.dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setLong(1, threshold);
      ps.setLong(2, threshold);
      return ps.executeUpdate();
    } catch (Exception e) {
      this.mod.getLogger().error("MySQL purgeExpiredBans error: {}", e.getMessage());
      return 0;
    }
  }

  @Override
  public int purgeExpiredMutes(long olderThanMs) {
    // Uses the same rule as purgeExpiredBans, applied to mutes: timed mutes past the threshold and
    // permanent mutes issued before it are deleted.
    long threshold = System.currentTimeMillis() - olderThanMs;
    String sql = "DELETE FROM `" + this.prefix + "mutes` WHERE (expires > 0 AND expires < ?) OR (expires = -1 AND timestamp < ?)";
    try (Connection conn = this.dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setLong(1, threshold);
      ps.setLong(2, threshold);
      return ps.executeUpdate();
    } catch (Exception e) {
      this.mod.getLogger().error("MySQL purgeExpiredMutes error: {}", e.getMessage());
      return 0;
    }
  }

  @Override
  public int purgeIPHistory(long olderThanMs) {
    // Since logPlayerIP never refreshes timestamps, this removes pairs first seen before the
    // threshold even if the player used that IP recently.
    long threshold = System.currentTimeMillis() - olderThanMs;
    String sql = "DELETE FROM `" + this.prefix + "ip_history` WHERE timestamp < ?";
    try (Connection conn = this.dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setLong(1, threshold);
      return ps.executeUpdate();
    } catch (Exception e) {
      this.mod.getLogger().error("MySQL purgeIPHistory error: {}", e.getMessage());
      return 0;
    }
  }

  @Override
  public int purgeAuditLog(long olderThanMs) {
    // Removes audit entries older than the threshold and returns the number deleted.
    long threshold = System.currentTimeMillis() - olderThanMs;
    String sql = "DELETE FROM `" + this.prefix + "audit_log` WHERE timestamp < ?";
    try (Connection conn = this.dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setLong(1, threshold);
      return ps.executeUpdate();
    } catch (Exception e) {
      this.mod.getLogger().error("MySQL purgeAuditLog error: {}", e.getMessage());
      return 0;
    }
  }

  /**
   * Deletes player rows whose last_seen is before the threshold, but keeps anyone with a permanent
   * ban or mute, or one whose deadline is still ahead.
   */
  @Override
  public int purgeInactivePlayers(long inactiveSinceMs) {
    long threshold = System.currentTimeMillis() - inactiveSinceMs;
    // The cutoff for "still active" is the current time, separate from the inactivity threshold
    // computed above.
    long now = System.currentTimeMillis();
    String sql = "DELETE FROM `" + this.prefix + "players` "
      + "WHERE last_seen < ? "
      + "AND uuid NOT IN (SELECT uuid FROM `" + this.prefix + "bans` WHERE expires = -1 OR expires > ?) "
      + "AND uuid NOT IN (SELECT uuid FROM `" + this.prefix + "mutes` WHERE expires = -1 OR expires > ?)";
    try (Connection conn = this.dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setLong(1, threshold);
      ps.setLong(2, now);
      ps.setLong(3, now);
      return ps.executeUpdate();
    } catch (Exception e) {
      this.mod.getLogger().error("MySQL purgeInactivePlayers error: {}", e.getMessage());
      return 0;
    }
  }

  // --- Trusted IPs Implementation (MySQL) ---
  @Override
  public void addTrustedIP(UUID playerUUID, String ip) {
    // INSERT IGNORE makes a repeated add of the same player and IP pair a no-op instead of a key
    // error.
    String sql = "INSERT IGNORE INTO `" + this.prefix + "trusted_ips` (player_uuid, ip_address, timestamp) VALUES (?, ?, ?)";
    try (Connection conn = this.dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setString(1, playerUUID.toString());
      ps.setString(2, ip);
      ps.setLong(3, System.currentTimeMillis());
      ps.executeUpdate();
    } catch (Exception e) {
      this.mod.getLogger().error("MySQL addTrustedIP error: {}", e.getMessage());
    }
  }

  @Override
  public void removeTrustedIP(UUID playerUUID, String ip) {
    // Removes one trusted pair. Removing a pair that does not exist has no effect.
    String sql = "DELETE FROM `" + this.prefix + "trusted_ips` WHERE player_uuid = ? AND ip_address = ?";
    try (Connection conn = this.dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setString(1, playerUUID.toString());
      ps.setString(2, ip);
      ps.executeUpdate();
    } catch (Exception e) {
      this.mod.getLogger().error("MySQL removeTrustedIP error: {}", e.getMessage());
    }
  }

  @Override
  public List<String> getTrustedIPs(UUID playerUUID) {
    List<String> ips = new ArrayList<>();
    // Returns the player's trusted IPs in no guaranteed order, or an empty list on error.
    String sql = "SELECT ip_address FROM `" + this.prefix + "trusted_ips` WHERE player_uuid = ?";
    try (Connection conn = this.dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setString(1, playerUUID.toString());
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) { ips.add(rs.getString("ip_address")); }
      }
    } catch (Exception e) { this.mod.getLogger().error("MySQL getTrustedIPs error: {}", e.getMessage()); }
    return ips;
  }

  @Override
  public boolean isTrustedIP(UUID playerUUID, String ip) {
    // True when at least one matching row exists. A query failure reports the IP as not trusted.
    String sql = "SELECT 1 FROM `" + this.prefix + "trusted_ips` WHERE player_uuid = ? AND ip_address = ?";
    try (Connection conn = this.dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setString(1, playerUUID.toString());
      ps.setString(2, ip);
      try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
    } catch (Exception e) { this.mod.getLogger().error("MySQL isTrustedIP error: {}", e.getMessage()); }
    return false;
  }

  @Override
  public void clearTrustedIPs(UUID playerUUID) {
    // Removes every trusted IP for the player.
    String sql = "DELETE FROM `" + this.prefix + "trusted_ips` WHERE player_uuid = ?";
    try (Connection conn = this.dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setString(1, playerUUID.toString());
      ps.executeUpdate();
    } catch (Exception e) { this.mod.getLogger().error("MySQL clearTrustedIPs error: {}", e.getMessage()); }
  }
}
