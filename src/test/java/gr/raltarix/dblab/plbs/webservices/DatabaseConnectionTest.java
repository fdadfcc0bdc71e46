/*
 * Exercises the user store through DatabaseConnection. Each test connects and removes the two
 * reserved ids before and after it runs. It then inserts, reads, updates, lists and deletes users,
 * checking the booleans, row counts and nulls each call returns.
 */
package gr.raltarix.dblab.plbs.webservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gr.raltarix.dblab.plbs.index.EndUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Needs the MariaDB user store that scripts/mariadb-setup.sh sets up */
class DatabaseConnectionTest {

	/**
	 * High ids keep the test rows apart from others, and the listing below filters to ids at or
	 * above FIRST.
	 */
	private static final int FIRST = 990001;
	private static final int SECOND = 990002;
	
	private DatabaseConnection dc = new DatabaseConnection();
	
	@BeforeEach
	void connect() {
		dc.LBS_Connect();
		dc.LBS_Delete(FIRST);
		dc.LBS_Delete(SECOND);
	}
	
	@AfterEach
	void cleanUp() {
		dc.LBS_Delete(FIRST);
		dc.LBS_Delete(SECOND);
		dc.LBS_Close();
	}
	
	@Test
	void storesReadsUpdatesAndDeletesUsers() {
		assertTrue(dc.LBS_Insert(new EndUser(SECOND, "/nitf/head/title", "Beta")));
		assertTrue(dc.LBS_Insert(new EndUser(FIRST, "//p", "Alpha")));
		// A second insert of an existing id returns false and leaves the stored profile "//p"
		// unchanged.
		assertFalse(dc.LBS_Insert(new EndUser(FIRST, "//hl1", "Again")));
		
		EndUser stored = dc.LBS_Select_User(FIRST);
		assertEquals(FIRST, stored.getId());
		assertEquals("//p", stored.getProfileString());
		// An absent id gives null from select and 0 affected rows from update.
		assertNull(dc.LBS_Select_User(990003));
		
		assertEquals(1, dc.LBS_Update(FIRST, "//hl1"));
		assertEquals("//hl1", dc.LBS_Select_User(FIRST).getProfileString());
		assertEquals(0, dc.LBS_Update(990003, "//hl1"));
		
		List<String> names = new ArrayList<String>();
		// SECOND is inserted before FIRST, yet the assertion expects FIRST first, so the map's
		// values are expected in id order.
		for (Object user : dc.LBS_Select_All().values()) {
			if (((EndUser) user).getId() >= FIRST) {
				names.add(((EndUser) user).getId() + " " + ((EndUser) user).getName());
			}
		}
		assertEquals(List.of(FIRST + " Alpha", SECOND + " Beta"), names);
		
		assertEquals(1, dc.LBS_Delete(FIRST));
		assertNull(dc.LBS_Select_User(FIRST));
	}
	
}
