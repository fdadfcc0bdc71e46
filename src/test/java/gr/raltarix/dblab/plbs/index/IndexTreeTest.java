/*
 * Checks the spatial user index. Users are registered with an XPath profile and placed with moveIn
 * or move, and sendDocument must return exactly those whose profile matches the document and who
 * lie inside the given circle. The tests cover bounds on the 512 by 512 area, registering the same
 * id again, moves within, across and out of leaves, and leaf splits. They also cover a lock taken
 * on a leaf the user leaves meanwhile, and concurrent moves of shared users.
 */
package gr.raltarix.dblab.plbs.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gr.raltarix.dblab.plbs.yfilterplus.xmltree.XMLTree;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class IndexTreeTest {

	private static final XMLTree DOC = new XMLTree("xmldocs/outFile1.xml");
	private static final String MATCHING = "/nitf/head/title";
	private static final String NOT_MATCHING = "/nitf/head/hl1";
	
	private static Set<Integer> receivers(IndexTree index, double longitude, double latitude, double radius) {
		// A sorted set lets tests compare exact id sets, and a failed add shows that a user was
		// returned twice.
		Set<Integer> ids = new TreeSet<Integer>();
		for (EndUser user : index.sendDocument(DOC, longitude, latitude, radius)) {
			assertTrue(ids.add(user.getId()), "user " + user.getId() + " got the document twice");
		}
		return ids;
	}
	
	@Test
	void documentReachesMatchingUsersInsideTheCircleOnly() throws Exception {
		IndexTree index = new IndexTree(0, 512, 0, 512, 15, 10);
		index.registerUser(1, MATCHING);
		index.registerUser(2, MATCHING);
		index.registerUser(3, NOT_MATCHING);
		index.registerUser(4, MATCHING);
		index.moveIn(1, 100, 100);
		index.moveIn(2, 300, 260);	// another leaf, inside the circle
		index.moveIn(3, 110, 100);
		index.moveIn(4, 310, 310);	// inside the bounding square, outside the circle
		
		// With centre (200,200) and radius 141.5, user 1 at (100,100) is about 141.42 away, just
		// inside, and user 2 is about 116.6 away. User 4 at (310,310) is about 155.6 away, inside
		// the bounding square but outside the circle. User 3 is about 134.5 away but has the
		// non-matching profile.
		assertEquals(Set.of(1, 2), receivers(index, 200, 200, 141.5));
		
		// A changed profile changes who matches
		index.getUser(3).setProfileString(MATCHING);
		// Profiles set on the user object take effect on the next send without registering again.
		index.getUser(1).setProfileString(NOT_MATCHING);
		assertEquals(Set.of(2, 3), receivers(index, 200, 200, 141.5));
	}
	
	@Test
	void moveInOutsideTheAreaThrows() {
		IndexTree index = new IndexTree(0, 512, 0, 512, 15, 10);
		index.registerUser(1, MATCHING);
		// The point (600,10) is past the longitude range, and (10,512) shows that the upper bound
		// 512 is excluded.
		assertThrows(MoveOutOfBoundsException.class, () -> index.moveIn(1, 600, 10));
		assertThrows(MoveOutOfBoundsException.class, () -> index.moveIn(1, 10, 512));
		// A failed moveIn leaves the user without a leaf, and an id never registered gives null.
		assertNull(index.getUser(1).getFatherLeaf());
		assertNull(index.getUser(2));
	}
	
	@Test
	void registeringAnIdAgainKeepsOneUserWithTheNewProfile() throws Exception {
		IndexTree index = new IndexTree(0, 512, 0, 512, 15, 10);
		index.registerUser(1, MATCHING);
		index.moveIn(1, 100, 100);
		// Registering id 1 again swaps in the new profile while keeping the user at (100,100), so
		// only the profile decides whether it is found.
		index.registerUser(1, NOT_MATCHING);
		assertEquals(Set.of(), receivers(index, 100, 100, 50));
		index.registerUser(1, MATCHING);
		assertEquals(Set.of(1), receivers(index, 100, 100, 50));
	}
	
	@Test
	void moveAcrossLeavesAndOutOfTheArea() throws Exception {
		IndexTree index = new IndexTree(0, 512, 0, 512, 15, 10);
		index.registerUser(1, MATCHING);
		index.moveIn(1, 10, 10);
		EndUser user = index.getUser(1);
		IndexLeaf firstLeaf = user.getFatherLeaf();
		
		// A short move stays in the same leaf but updates the coordinates. The move to (500,400)
		// lands in another leaf that holds the point, so the old spot no longer yields the user.
		index.move(1, 20, 30);
		assertSame(firstLeaf, user.getFatherLeaf());
		assertEquals(20, user.getLongitude());
		
		index.move(1, 500, 400);
		assertNotSame(firstLeaf, user.getFatherLeaf());
		assertTrue(user.getFatherLeaf().isPointIn(500, 400));
		assertEquals(Set.of(), receivers(index, 20, 30, 5));
		assertEquals(Set.of(1), receivers(index, 500, 400, 5));
		
		assertThrows(MoveOutOfBoundsException.class, () -> index.move(1, 500, 600));
		assertNull(user.getFatherLeaf());
		// After the out-of-area move, a radius of 400 around the centre reaches every corner of
		// the area, which is about 362 away, yet no one is found.
		assertEquals(Set.of(), receivers(index, 256, 256, 400));
	}
	
	@Test
	void lockingTheLeafOfAUserWhoLeavesItMeanwhileReleasesThatLeaf() throws Exception {
		IndexTree index = new IndexTree(0, 512, 0, 512, 15, 10);
		index.registerUser(1, MATCHING);
		index.moveIn(1, 10, 10);
		EndUser user = index.getUser(1);
		IndexLeaf firstLeaf = user.getFatherLeaf();
		IndexLeaf[] locked = new IndexLeaf[1];
		
		// The main thread holds the first leaf, so the locker blocks in getFatherLeafLocked.
		// Waiting for the WAITING state makes sure it is blocked before the move.
		firstLeaf.lock();
		Thread locker = new Thread(() -> {
			locked[0] = user.getFatherLeafLocked();
			locked[0].unlock();
		});
		locker.start();
		while (locker.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		// The user changes leaves while the other thread waits for the first one
		index.move(1, 500, 400);
		firstLeaf.unlock();
		locker.join();
		// After the move the locker must end up holding the user's current leaf, not the stale one
		// it first waited on.
		assertSame(user.getFatherLeaf(), locked[0]);
		
		// Moving back locks the first leaf again
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> index.move(1, 10, 10));
		assertSame(firstLeaf, user.getFatherLeaf());
	}
	
	@Test
	void splittingLeavesKeepEveryUserFindable() throws Exception {
		IndexTree index = new IndexTree(0, 512, 0, 512, 15, 2);
		Random random = new Random(7);
		Set<Integer> all = new TreeSet<Integer>();
		for (int id = 1; id <= 40; id++) {
			index.registerUser(id, MATCHING);
			// The fixed seed makes the 40 positions in the 100 by 100 corner repeatable, so the
			// same splits happen on every run.
			index.moveIn(id, random.nextDouble() * 100, random.nextDouble() * 100);
			all.add(id);
		}
		for (int id = 1; id <= 40; id++) {
			EndUser user = index.getUser(id);
			// Each user's recorded leaf must be the node a fresh search from the root finds for
			// it.
			assertSame(user.getFatherLeaf(), index.getRoot().getContainingNode(user));
			assertTrue(user.getFatherLeaf().getDepth() > 2);
		}
		// The circle at (50,50) with radius 80 covers the whole corner, whose farthest point
		// (100,100) is about 70.7 away.
		assertEquals(all, receivers(index, 50, 50, 80));
		
		// Users moved out of split leaves are still found at their new places
		for (int id = 1; id <= 40; id++) {
			// User n goes to (400+n, 400+n), between 401 and 440. All of these are within about
			// 28.3 of (420,420).
			index.move(id, 400 + id, 400 + id);
		}
		assertEquals(all, receivers(index, 420, 420, 40));
		assertEquals(Set.of(), receivers(index, 50, 50, 80));
	}
	
	@Test
	void severalThreadsMovingTheSameUsersKeepEachOnceInTheIndex() throws Exception {
		IndexTree index = new IndexTree(0, 512, 0, 512, 15, 2);
		Set<Integer> all = new TreeSet<Integer>();
		for (int id = 1; id <= 8; id++) {
			index.registerUser(id, MATCHING);
			index.moveIn(id, 10 * id, 10 * id);
			all.add(id);
		}
		// Four threads may add at once, so the list is synchronized. Comparing it with an empty
		// list puts any thrown exception in the failure message.
		List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread[] movers = new Thread[4];
		for (int t = 0; t < movers.length; t++) {
			Random random = new Random(t);
			movers[t] = new Thread(() -> {
				try {
					for (int i = 0; i < 20000; i++) {
						// nextDouble() times 512 stays below 512, so every random move is inside
						// the area and none should throw.
						index.move(1 + random.nextInt(8), random.nextDouble() * 512, random.nextDouble() * 512);
					}
				} catch (Throwable e) {
					failures.add(e);
				}
			});
			movers[t].start();
		}
		for (Thread mover : movers) {
			mover.join();
		}
		assertEquals(List.of(), failures);
		assertEquals(all, receivers(index, 256, 256, 400));
	}
	
}
