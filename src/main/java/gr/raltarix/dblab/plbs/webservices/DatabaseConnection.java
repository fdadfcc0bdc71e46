/*
 * Holds one JDBC connection to the MySQL database lbs on localhost and maps rows of its users
 * table (userId, name, profile) to EndUser objects. LBS_Connect must run first, because every
 * other method works through the shared con field, and LBS_Close ends it. Each query method opens
 * its own statement and releases it through close in a finally block. SQL errors are printed and
 * swallowed, so failures come back as plain values: an empty or partial map, null, false or 0.
 * main shows the order: connect, select all, close.
 */
package gr.raltarix.dblab.plbs.webservices;

import gr.raltarix.dblab.plbs.index.EndUser;

import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class DatabaseConnection {
    /**
     * Null until LBS_Connect succeeds; any query method called before that throws
     * NullPointerException at createStatement or prepareStatement.
     */
    private Connection con = null;
    
    /**
     * A missing driver is only printed and the connection attempt still runs. The user and
     * password to log in with are read from lbs-db.properties in the working directory. If
     * getConnection fails, con stays null and an IllegalStateException is thrown.
     */
    public void LBS_Connect() {
        String databaseDriver = "com.mysql.jdbc.Driver";
        String databaseURL = "jdbc:mysql://localhost:3306/lbs";
        
        try {
            // Loading the class lets the driver register with DriverManager; if it fails, only a
            // message is printed and getConnection below still runs.
            Class.forName(databaseDriver);
        } catch (ClassNotFoundException e) {
            System.out.println("e: " + e.getMessage());
        }
        
        Properties login = new Properties();
        // The try-with-resources closes the reader. If the file cannot be read, login stays empty
        // and the connection is attempted without credentials.
        try (FileReader reader = new FileReader("lbs-db.properties")) {
            login.load(reader);
        } catch (IOException e) {
            System.out.println("e: " + e.getMessage());
        }
        
        try {
            // The whole Properties object goes to the driver, so keys such as user and password
            // are taken from the file unchanged.
            con = DriverManager.getConnection(databaseURL, login);
        } catch (SQLException ex) {
            System.out.println("ex: " + ex.getMessage());
            throw new IllegalStateException("No connection to " + databaseURL, ex);
        }
    }
    
    public Map LBS_Select_All() {
        // Keyed by the Integer userId, so iteration runs in ascending id order. A repeated id
        // replaces the earlier entry.
        Map result = Collections.synchronizedMap(new TreeMap());
        
        Statement stmt = null;
        String sqlString = "SELECT * from users";
        ResultSet rs = null;
        
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(sqlString);
        } catch (SQLException ex) {
             System.out.println("SelectException: " + ex.getMessage());
        }
                
        try {
            // rs is null when executeQuery failed; the loop is then skipped and an empty map is
            // returned.
            while (rs != null && rs.next()){
                int id = rs.getInt("userId");
                String profile = rs.getString("profile");
                String name = rs.getString("name");
                result.put(id, new EndUser(id, profile, name));
            }
            // The finally block still closes the statement after this return.
            return result;
        } catch(SQLException ex2){
            System.out.println("ex2" + ex2.getMessage());
        } finally {
            close(stmt);
        }
        // Reached only after a read error, returning the rows collected before it.
        return result;
    }
    
    public EndUser LBS_Select_User(int userID) {
        EndUser result = null;
        
        Statement stmt = null;
        // The int is appended as text, so userID 7 gives "SELECT * from users WHERE userID = 7".
        String sqlString = "SELECT * from users WHERE userID = " + userID;
        ResultSet rs = null;
        
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(sqlString);
        } catch (SQLException ex) {
             System.out.println("SelectException: " + ex.getMessage());
        }
                
        try {
            // Only the first matching row is used. Its EndUser is built without a name, and the
            // method returns null when no row matched or the query failed.
            if (rs != null && rs.next()) {
                int id = rs.getInt("userId");
                String profile = rs.getString("profile");
                result = new EndUser(id, profile);    
            }
        } catch(SQLException ex2){
            System.out.println("ex2" + ex2.getMessage());
        } finally {
            close(stmt);
        }
        return result;
    }
    
    public boolean LBS_Insert(EndUser user) {
        boolean result = false;
        
        PreparedStatement stmt = null;
        String sqlString = "INSERT INTO users(userId, name, profile) VALUES (?, ?, ?)";
        
        try {
            stmt = con.prepareStatement(sqlString);
            stmt.setInt(1, user.getId());
            stmt.setString(2, user.getName());
            stmt.setString(3, user.getProfileString());
            // executeUpdate returns the number of rows inserted, so one new row gives true; an
            // SQLException leaves false.
            result = stmt.executeUpdate() > 0;
                
        } catch (SQLException ex) {
             System.out.println("InsertException: " + ex.getMessage());
        } finally {
            close(stmt);
        }
        return result;
    }
    
    public int LBS_Delete(int userID) {
        int result = 0;
        
        Statement stmt = null;
        String sqlString = "DELETE FROM users WHERE userID = " + userID;
        
        try {
            stmt = con.createStatement();
            stmt.execute(sqlString);
            // The number of rows deleted, for example 1 when one user matched and 0 when none did;
            // it stays 0 on an exception.
            result = stmt.getUpdateCount();
        } catch (SQLException ex) {
             System.out.println("DeleteException: " + ex.getMessage());
        } finally {
            close(stmt);
        }
        System.out.println("\n" + result);
        return result;
    }
    
    public int LBS_Update(int userID, String profile) {
        int result = 0;
        
        PreparedStatement stmt = null;
        String sqlString = "UPDATE users SET profile = ? WHERE userID = ?";
        
        try {
            stmt = con.prepareStatement(sqlString);
            stmt.setString(1, profile);
            stmt.setInt(2, userID);
            stmt.execute();
            // The number of rows whose profile changed; 0 when no user has this id or the update
            // failed.
            result = stmt.getUpdateCount();
                
        } catch (SQLException ex) {
             System.out.println("UpdateException: " + ex.getMessage());
        } finally {
            close(stmt);
        }
        return result;
    }
    
    /** Closes the statement and so its result set; null when it was never created */
    private static void close(Statement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException ex) {
            System.out.println("CloseException: " + ex.getMessage());
        }
    }
    
    /**
     * Only an SQLException is caught, so calling this while con is still null throws
     * NullPointerException.
     */
    public void LBS_Close() {
        try {
            con.close();
        } catch (SQLException ex) {
            System.out.println("CloseException: " + ex.getMessage());
        }
    }
    
    /**
     * Connects, reads every user into a map that is then dropped, and closes the connection
     * directly through the field.
     */
    public static void main(String[] args) {
        DatabaseConnection dc = new DatabaseConnection();
        dc.LBS_Connect();
        
        dc.LBS_Select_All();
        System.out.println("\nAfter!!\n");
        System.out.println("\nAfter 2!!\n");
        
        try {
            dc.con.close();
        } catch (SQLException ex) {
            System.out.println("CloseException: " + ex.getMessage());
        }
    }
}
