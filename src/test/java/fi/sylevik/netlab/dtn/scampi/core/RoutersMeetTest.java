/*
 * Runs routers on loopback through the Routers helpers, talks to them over their API ports, and
 * checks that messages published on one router reach seekers on another once the routers discover
 * each other. Each router's announcer sends adverts to its peer's discovery port, so the
 * announceTo arrays alone decide who can meet whom. Most routers run in this JVM as Core objects
 * so their caches and neighbour tables can be polled. The link-down test runs one router in a
 * child process so that it can be killed and started again. Each test gets its own temporary
 * folders, and a test that exceeds 90 seconds fails.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.sylevik.netlab.dtn.scampi.core.events.BundleReceivedEvent;
import fi.sylevik.netlab.net.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class RoutersMeetTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public Timeout timeout = Timeout.seconds(90);

	/**
	 * Builds a frame in the shape Client.publish expects: the frame type first, then the fields,
	 * here the key "k" and the given string value.
	 */
	private Object[] part(String value) {
		return new Object[] { APIClientSenderThread.MSG_MESSAGE_PART_STR, "k", value };
	}

	@Test
	public void messagesTravelFromOneRouterToAnother() throws Exception {
		// A announces to discB and B announces to discA, so the two routers can find each other
		// only after B is started.
		int apiA = Routers.freePort(), apiB = Routers.freePort(), discA = Routers.freePort(), discB = Routers.freePort();
		Core a = Routers.start(tmp.newFolder("a"), Routers.settings(apiA, Routers.freePort(), discA, new int[] { discB }, ""));
		Routers.Client publisher = new Routers.Client(apiA);
		publisher.publish("svc", false, part("while apart"));
		// Waiting until the bundle is in A's cache before B starts makes sure it was stored while
		// A had no neighbour.
		Routers.waitFor("the publish", () -> a.getLocalCache().getBundles().size() == 1);

		Core b = Routers.start(tmp.newFolder("b"), Routers.settings(apiB, Routers.freePort(), discB, new int[] { discA }, ""));
		Routers.Client early = new Routers.Client(apiB);
		early.send(APIClientHandler.MSG_SEEK, "svc");
		// The early seeker on B receives a message that was published before B existed, so it must
		// have crossed the link after discovery.
		assertEquals(Arrays.asList("svc", "k=while apart"), early.message());

		publisher.publish("svc", false, part("after meeting"));
		assertEquals(Arrays.asList("svc", "k=after meeting"), early.message());

		Routers.Client late = new Routers.Client(apiB);
		late.send(APIClientHandler.MSG_SEEK, "svc");
		// A seeker that joins later gets both stored messages in no fixed order, so they are
		// sorted by their part line; "k=after meeting" sorts before "k=while apart" because 'a'
		// comes before 'w'.
		assertEquals(Arrays.asList(Arrays.asList("svc", "k=after meeting"), Arrays.asList("svc", "k=while apart")),
				sorted(late.message(), late.message()));
		assertEquals(1, a.getAllNeighbors().size());
		// B's first neighbour must carry A's SCAMPI ID.
		assertEquals(a.getSCAMPIID().toString(), b.getAllNeighbors().iterator().next().getID());
	}

	@Test
	public void passiveRouterKeepsItsOwnMessagesFromANeighbourMetLater() throws Exception {
		int apiA = Routers.freePort(), apiB = Routers.freePort(), discA = Routers.freePort(), discB = Routers.freePort();
		Core a = Routers.start(tmp.newFolder("a"), Routers.settings(apiA, Routers.freePort(), discA, new int[] { discB },
				"Core.passiveMode = true\n"));
		new Routers.Client(apiA).publish("svc", false, part("kept on A"));
		Routers.waitFor("the publish", () -> a.getLocalCache().getBundles().size() == 1);

		Routers.Client seekerA = new Routers.Client(apiA);
		// The seek is sent before B starts so that it is already in place when B's message for
		// "from B" arrives.
		seekerA.send(APIClientHandler.MSG_SEEK, "from B");
		Routers.start(tmp.newFolder("b"), Routers.settings(apiB, Routers.freePort(), discB, new int[] { discA }, ""));
		Routers.Client seekerB = new Routers.Client(apiB);
		seekerB.send(APIClientHandler.MSG_SEEK, "svc");
		new Routers.Client(apiB).publish("from B", false, part("to A"));
		assertEquals(Arrays.asList("from B", "k=to A"), seekerA.message());
		// A 2-second read timeout lets the next line show that B delivers nothing for "svc". The
		// passive router A still takes B's message, but it does not hand over its own.
		seekerB.socket.setSoTimeout(2000);
		assertThrows(java.net.SocketTimeoutException.class, seekerB::next);
	}

	private List<List<String>> sorted(List<String> x, List<String> y) {
		// Orders the two messages by their second element, the part line, so that the assertion
		// does not depend on the order of arrival.
		return x.get(1).compareTo(y.get(1)) < 0 ? Arrays.asList(x, y) : Arrays.asList(y, x);
	}

	@Test
	public void messageCrossesALineOfThreeRouters() throws Exception {
		// Only A and C get API ports. B announces to both of them, but A and C announce only to B,
		// so they never meet directly.
		int discA = Routers.freePort(), discB = Routers.freePort(), discC = Routers.freePort(), apiA = Routers.freePort(),
				apiC = Routers.freePort();
		Core a = Routers.start(tmp.newFolder("a"), Routers.settings(apiA, Routers.freePort(), discA, new int[] { discB }, ""));
		Core b = Routers.start(tmp.newFolder("b"), Routers.settings(Routers.freePort(), Routers.freePort(), discB,
				new int[] { discA, discC }, ""));
		Core c = Routers.start(tmp.newFolder("c"), Routers.settings(apiC, Routers.freePort(), discC, new int[] { discB }, ""));
		Routers.Client seeker = new Routers.Client(apiC);
		seeker.send(APIClientHandler.MSG_SEEK, "svc");
		new Routers.Client(apiA).publish("svc", false, part("over B"));
		assertEquals(Arrays.asList("svc", "k=over B"), seeker.message());
		// C must have no neighbour entry for A, which shows the message was relayed through B.
		assertNull(c.getSCAMPINeighbor(a.getSCAMPIID().toString()));
		assertNotNull(c.getSCAMPINeighbor(b.getSCAMPIID().toString()));
	}

	/**
	 * A router in a process of its own, so that it can be stopped and started again.
	 */
	@Test
	public void linkDownLostNeighbourAndMeetingAgain() throws Exception {
		int apiA = Routers.freePort(), apiB = Routers.freePort(), discA = Routers.freePort(), discB = Routers.freePort();
		Core a = Routers.start(tmp.newFolder("a"), Routers.settings(apiA, Routers.freePort(), discA, new int[] { discB }, ""));
		File confB = new File(tmp.newFolder("b"), "router.conf");
		Files.write(confB.toPath(), Routers.settings(apiB, Routers.freePort(), discB, new int[] { discA }, "").getBytes());
		Process b = Routers.process(confB.getPath());
		// The dots are stripped from the ID in B's log line so that it matches the form
		// getSCAMPINeighbor is looked up by.
		String idB = Routers.logLine(b, "Router up, node ID ").replace(".", "");
		Routers.waitFor("a link each way", () -> a.getSCAMPINeighbor(idB) != null
				&& a.getSCAMPINeighbor(idB).getMultiplexer().getLinkCount() == 2);

		// Kills B and waits for the process to exit, so that A sees its link drop rather than a
		// clean close.
		b.destroyForcibly().waitFor();
		// The neighbour object is captured once, and the wait checks that same object's link
		// count.
		SCAMPINeighbor nb = a.getSCAMPINeighbor(idB);
		Routers.waitFor("the link to go", () -> nb.getMultiplexer().getLinkCount() == 0);
		Routers.waitFor("B to be lost", () -> a.getDiscoveryList().stream().noneMatch(r -> r.ID.equals(idB)));

		new Routers.Client(apiA).publish("svc", false, part("while B was down"));
		b = Routers.process(confB.getPath());
		// After B is restarted from the same settings file, it must report the same node ID as
		// before.
		assertEquals(idB, Routers.logLine(b, "Router up, node ID ").replace(".", ""));
		Routers.Client seeker = new Routers.Client(apiB);
		seeker.send(APIClientHandler.MSG_SEEK, "svc");
		assertEquals(Arrays.asList("svc", "k=while B was down"), seeker.message());
		// Kills the child so that it does not outlive the test.
		b.destroyForcibly().waitFor();
	}

	/**
	 * Records what it is given and finishes a send only when the test says so.
	 */
	static class RecordingLink extends BundleLink {
		/**
		 * A copy-on-write list, because the core adds bundles to it while the test thread reads
		 * it.
		 */
		List<CoreBundle> sent = new CopyOnWriteArrayList<CoreBundle>();

		RecordingLink(Core core, NetworkNeighbor neighbor) {
			super(core, neighbor);
		}

		/**
		 * Does nothing, so the link opens no connection; bundles go only to the sent list.
		 */
		public void start() { }

		public void sendBundle(CoreBundle bundle) {
			sent.add(bundle);
		}
	}

	@Test
	public void contentVectorDropsWhatThePeerHolds() throws Exception {
		int api = Routers.freePort();
		// Runs one router with no announcers, so the test link is its only neighbour.
		Core core = Routers.start(tmp.getRoot(), Routers.settings(api, Routers.freePort(), Routers.freePort(), new int[0], ""));
		Routers.Client c = new Routers.Client(api);
		c.send(APIClientHandler.MSG_SEND, "x", new byte[] { 1 });
		c.send(APIClientHandler.MSG_SEND, "y", new byte[] { 2 });
		Routers.waitFor("two bundles", () -> core.getLocalCache().getBundles().size() == 2);
		CoreBundle held = core.getLocalCache().getBundles().get(0), other = core.getLocalCache().getBundles().get(1);

		OpportunisticNeighbor peer = new OpportunisticNeighbor();
		peer.setID("peer");
		RecordingLink link = new RecordingLink(core, peer);
		// The link is added on the event loop, the thread that also runs the core's sends.
		core.runOnEventLoop(() -> core.addBundleLink(link));
		Routers.waitFor("the first send", () -> link.sent.size() == 1);
		assertEquals(BundleReceivedEvent.CONTROL_EID, link.sent.get(0).getDestinationEID());

		// The vector is 32 bytes. Bytes 0–3 hold the type, and bytes 4–7 hold 24, the length of
		// what follows the 8-byte header. The 20-byte unique ID of the held bundle goes in bytes
		// 8–27, and bytes 28–31 stay zero.
		byte[] vector = new byte[32];
		Util.write4Bytes(vector, 0, NeighborController.MSG_TYPE_CONTENT_VECTOR);
		Util.write4Bytes(vector, 4, 24);
		System.arraycopy(held.getUniqueIDBytes(), 0, vector, 8, 20);
		CoreBundle control = new CoreBundle();
		control.setSourceEID("dtn://peer");
		control.setDestinationEID(BundleReceivedEvent.CONTROL_EID);
		control.setCreationTimestampToNow();
		control.setPayload(vector);
		BundleReceivedEvent e = (BundleReceivedEvent)
				core.getEventCache().getObject(BundleReceivedEvent.class, 1000);
		e.setCore(core);
		e.setNeighbor(peer);
		e.setBundle(control.getInputStream().readAllBytes());
		// The vector is delivered as if the peer had sent it, while the first send is still
		// unfinished.
		core.enqueueEvent(e);

		// The pause gives the core time to process the vector before the first send is marked done
		// and the next bundle is chosen.
		Thread.sleep(300);
		link.bundleSent(link.sent.get(0));
		Routers.waitFor("the next send", () -> link.sent.size() == 2);
		link.bundleSent(link.sent.get(1));
		Thread.sleep(300);
		// Exactly two sends are expected: the control bundle and the bundle the peer lacks. The
		// held bundle must be skipped.
		assertEquals(Arrays.asList(link.sent.get(0), other), link.sent);
	}
}
