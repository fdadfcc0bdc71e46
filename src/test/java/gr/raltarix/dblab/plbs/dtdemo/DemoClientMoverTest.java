/*
 * Places three users in an index and sets the global kill flag before creating two movers. It then
 * waits up to twelve seconds for the shared killed-thread counter to reach two.
 */
package gr.raltarix.dblab.plbs.dtdemo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gr.raltarix.dblab.plbs.index.IndexTree;

import org.junit.jupiter.api.Test;

class DemoClientMoverTest {

	@Test
	void moverStopsOnKillAllAndCountsItself() throws Exception {
		IndexTree index = new IndexTree(0, 512, 0, 512, 15, 10);
		for (int id = 1; id <= 3; id++) {
			index.registerUser(id, "/nitf");
			index.moveIn(id, 100 * id, 100 * id);
		}
		DemoGUI.killAll = true;
		new DemoClientMover(index, 0, 3);
		new DemoClientMover(index, 0, 3);
		
		// A mover sleeps up to 10 seconds before its move, then stops
		for (int i = 0; i < 120 && DemoGUI.killedThreads < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, DemoGUI.killedThreads);
	}
	
}
