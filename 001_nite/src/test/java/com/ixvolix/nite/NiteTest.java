/*
 * Tests the NiTE wrapper by writing a scene file into a temporary directory, pointing the
 * nite.scene property at it and initializing NiTE. NiTE is shut down after every test. Scene lines
 * follow a fixed header, with each "frame" line taken by the next readFrame call, so the number of
 * readFrame calls decides which frame an assertion sees. Pixel values below use 50 + 50x/z across
 * and 50 - 50y/z down.
 */
package com.ixvolix.nite;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.openni.Device;

/**
 * Runs the wrapper against the native stand-in (stubs/openni), which plays a scene file: a 100x100
 * depth image with 90 degree fields of view, so world (x, y, z) is pixel (50 + 25x/z, 50 - 25y/z)·2.
 */
class NiteTest {

	@TempDir
	Path dir;

	private void start(String... frames) throws Exception {
		Path scene = dir.resolve("scene.txt");
		Files.writeString(scene, "size 100 100\nfov 90 90\nfloor -900\nrate 0\n" + String.join("\n", frames) + "\n");
		System.setProperty("nite.scene", scene.toString());
		NiTE.initialize();
	}

	@AfterEach
	void stop() {
		// initializeVersionShutdown already calls NiTE.shutdown, so this call has to cope with
		// NiTE already being shut down.
		NiTE.shutdown();
	}

	private static Class<?> thrown(Executable call) {
		// assertThrows accepts any subclass, so the concrete class is returned to let callers
		// demand the exact type.
		return assertThrows(RuntimeException.class, call).getClass();
	}

	@Test
	void initializeVersionShutdown() throws Exception {
		start("frame");
		assertEquals(2, NiTE.getVersion().getMajor());
		UserTracker tracker = UserTracker.create();
		tracker.readFrame().release();
		NiTE.shutdown();
		// After shutdown, both a tracker made earlier and a new create call are refused.
		assertEquals(IllegalStateException.class, thrown(tracker::readFrame));
		assertEquals(IllegalStateException.class, thrown(HandTracker::create));
	}

	@Test
	void usersBoxesUserMapAndFloor() throws Exception {
		// As the asserts show, user 1 at (0, 0, 1000) with extents 100 and 200 spans x from -100
		// to 100 and reaches y 200.
		start("frame user 1 0 0 1000 100 200 50",
				"frame user 1 0 0 1000 100 200 50 user 2 -300 0 2000 100 100 50",
				"frame user 2 -300 0 2000 100 100 50",
				"frame user 2 -300 0 2000 100 100 50");
		UserTracker tracker = UserTracker.create(Device.open());
		UserTrackerFrameRef frame = tracker.readFrame();
		UserData user = frame.getUserById((short) 1);
		assertTrue(user.isNew() && user.isVisible() && !user.isLost());
		assertEquals(1000f, user.getCenterOfMass().getZ());
		assertEquals(-100f, user.getBoundingBox().getMin().getX());
		assertEquals(200f, user.getBoundingBox().getMax().getY());
		UserMap map = frame.getUserMap();
		int pixels = 0;
		for (int i = 0; i < map.getHeight() * map.getStride(); i += 2) {
			pixels += map.getPixels().order(ByteOrder.LITTLE_ENDIAN).getShort(i) == 1 ? 1 : 0;
		}
		// Extents 100 and 200 at z 1000 are 5 and 10 pixels from centre pixel (50, 50). That makes
		// a block 10 pixels wide and 20 high, 200 pixels.
		assertEquals(10 * 20, pixels); // x 45..54, y 40..59
		assertEquals(-900f, frame.getPlane().getPoint().getY());
		assertEquals(1f, frame.getPlane().getNormal().getY());
		assertEquals(1f, frame.getFloorConfidence());
		frame.release();

		frame = tracker.readFrame();
		assertFalse(frame.getUserById((short) 1).isNew());
		assertTrue(frame.getUserById((short) 2).isNew());
		frame = tracker.readFrame();
		// Frame 3 no longer lists user 1, yet the user is reported once more as lost and not
		// visible. In frame 4 it is gone.
		assertTrue(frame.getUserById((short) 1).isLost());
		assertFalse(frame.getUserById((short) 1).isVisible());
		frame = tracker.readFrame();
		assertNull(frame.getUserById((short) 1));
		assertEquals(1, frame.getUsers().size());
		// The fourth frame read has index 3, so indices start at 0.
		assertEquals(3, frame.getFrameIndex());
		frame.release();
		tracker.destroy();
	}

	@Test
	void skeletonTrackingAndSmoothing() throws Exception {
		start("frame user 1 0 0 1000 100 500 50", "frame user 1 100 0 1000 100 500 50",
				"frame user 1 200 0 1000 100 500 50", "frame user 1 300 0 1000 100 500 50");
		UserTracker tracker = UserTracker.create();
		tracker.readFrame();
		// Starting skeleton tracking for an id with no user is refused with
		// UnsupportedOperationException.
		assertEquals(UnsupportedOperationException.class, thrown(() -> tracker.startSkeletonTracking((short) 7)));
		tracker.startSkeletonTracking((short) 1);
		tracker.setSkeletonSmoothingFactor(0.5f);
		assertEquals(0.5f, tracker.getSkeletonSmoothingFactor());
		// The first frame after start reports CALIBRATING and the next one TRACKED, where frame
		// 3's user x of 200 shows up as the torso x.
		assertEquals(SkeletonState.CALIBRATING, tracker.readFrame().getUserById((short) 1).getSkeleton().getState());
		Skeleton skeleton = tracker.readFrame().getUserById((short) 1).getSkeleton();
		assertEquals(SkeletonState.TRACKED, skeleton.getState());
		assertEquals(15, skeleton.getJoints().length);
		assertEquals(200f, skeleton.getJoint(JointType.TORSO).getPosition().getX());
		assertTrue(skeleton.getJoint(JointType.HEAD).getPosition().getY() > skeleton.getJoint(JointType.TORSO).getPosition().getY());
		tracker.stopSkeletonTracking((short) 1);
		assertEquals(SkeletonState.NONE, tracker.readFrame().getUserById((short) 1).getSkeleton().getState());
	}

	@Test
	void poseDetection() throws Exception {
		// PSI is held in frames 2 and 3, gone in 4, and back in 5 after detection has stopped, so
		// frame 5 must not report it.
		start("frame user 1 0 0 1000 100 500 50", "frame user 1 0 0 1000 100 500 50 pose 1 PSI",
				"frame user 1 0 0 1000 100 500 50 pose 1 PSI", "frame user 1 0 0 1000 100 500 50",
				"frame user 1 0 0 1000 100 500 50 pose 1 PSI");
		UserTracker tracker = UserTracker.create();
		tracker.readFrame();
		tracker.startPoseDetection((short) 1, PoseType.PSI);
		UserData user = tracker.readFrame().getUserById((short) 1);
		assertTrue(user.getPoses(PoseType.PSI).isEntered() && user.getPoses(PoseType.PSI).isHeld());
		assertFalse(user.getPoses(PoseType.CROSSED_HANDS).isHeld());
		PoseData psi = tracker.readFrame().getUserById((short) 1).getPoses(PoseType.PSI);
		assertTrue(psi.isHeld() && !psi.isEntered());
		psi = tracker.readFrame().getUserById((short) 1).getPoses(PoseType.PSI);
		assertTrue(psi.isExited() && !psi.isHeld());
		tracker.stopPoseDetection((short) 1, PoseType.PSI);
		assertFalse(tracker.readFrame().getUserById((short) 1).getPoses(PoseType.PSI).isHeld());
	}

	@Test
	void handTracking() throws Exception {
		start("frame hand 300 0 500", "frame hand 400 0 500", "frame hand 480 0 500", "frame hand 380 0 500",
				"frame hand 380 0 500", "frame hand 380 0 500", "frame");
		HandTracker tracker = HandTracker.create(Device.open());
		tracker.readFrame();
		// The hand appears in the next frame at that frame's scene x of 400, new but not yet
		// tracking.
		short id = tracker.startHandTracking(new Point3D<Float>(300f, 0f, 500f));
		HandData hand = tracker.readFrame().getHands().get(0);
		assertTrue(hand.getId() == id && hand.isNew() && !hand.isTracking());
		assertEquals(400f, hand.getPosition().getX());
		hand = tracker.readFrame().getHands().get(0);
		// At x 480, z 500 the pixel is 50 + 50 * 480 / 500 = 98, at the image's right edge, so it
		// touches the field of view. At x 380 it is pixel 88 and does not.
		assertTrue(hand.isTracking() && hand.isTouchingFov() && !hand.isNew());
		tracker.setSmoothingFactor(0.5f);
		assertEquals(0.5f, tracker.getSmoothingFactor());
		hand = tracker.readFrame().getHands().get(0);
		assertTrue(hand.isTracking() && !hand.isTouchingFov());
		tracker.stopHandTracking(id);
		assertTrue(tracker.readFrame().getHands().get(0).isLost());
		tracker.startHandTracking(new Point3D<Float>(0f, 0f, 500f));
		// This start is made at x 0, far from the scene hand at 380.
		assertTrue(tracker.readFrame().getHands().get(0).isLost()); // no scene hand near it
		assertTrue(tracker.readFrame().getHands().isEmpty());
	}

	@Test
	void gestureDetection() throws Exception {
		start("frame hand 0 0 1000", "frame hand 100 0 1000", "frame hand 0 0 1000", "frame hand 100 0 1000",
				"frame hand 0 300 1000", "frame hand 100 300 1000");
		HandTracker tracker = HandTracker.create();
		tracker.startGestureDetection(GestureType.WAVE);
		// Frames 1 to 4 swing x between 0 and 100. The fifth frame read completes the wave at y
		// 300.
		for (int i = 0; i < 4; i++) {
			tracker.readFrame().release();
		}
		List<GestureData> gestures = tracker.readFrame().getGestures(); // third turn of the wave, and a raise not asked for
		assertEquals(1, gestures.size());
		assertTrue(gestures.get(0).getType() == GestureType.WAVE && gestures.get(0).isComplete());
		assertEquals(300f, gestures.get(0).getCurrentPosition().getY());
		tracker.stopGestureDetection(GestureType.WAVE);
		assertTrue(tracker.readFrame().getGestures().isEmpty()); // a further turn
	}

	@Test
	void coordinateConversion() throws Exception {
		start("frame");
		UserTracker users = UserTracker.create();
		HandTracker hands = HandTracker.create();
		Point2D<Float> pixel = users.convertJointCoordinatesToDepth(new Point3D<Float>(100f, 200f, 1000f));
		// 50 + 50 * 100 / 1000 = 55 and 50 - 50 * 200 / 1000 = 40, and the reverse call recovers x
		// and y.
		assertEquals(55f, pixel.getX(), 1e-3);
		assertEquals(40f, pixel.getY(), 1e-3);
		Point2D<Float> world = users.convertDepthCoordinatesToJoint(new Point3D<Integer>(55, 40, 1000));
		assertEquals(100f, world.getX(), 1e-2);
		assertEquals(200f, world.getY(), 1e-2);
		pixel = hands.convertHandCoordinatesToDepth(new Point3D<Float>(-500f, -500f, 500f));
		// (-500, -500, 500) maps to a corner: 50 - 50 = 0 across and 50 + 50 = 100 down.
		assertEquals(0f, pixel.getX(), 1e-3);
		assertEquals(100f, pixel.getY(), 1e-3);
		assertEquals(-500f, hands.convertDepthCoordinatesToHand(new Point3D<Integer>(0, 100, 500)).getX(), 1e-2);
		assertEquals(RuntimeException.class, thrown(() -> hands.convertHandCoordinatesToDepth(new Point3D<Float>(0f, 0f, 0f))));
	}

	@Test
	void exampleConvertsTheHeadsDepthPixelBack() throws Exception {
		// The first frame starts skeleton tracking, the second calibrates and the third is
		// tracked, where the head line is printed.
		start("frame user 1 0 0 1000 100 500 50", "frame user 1 0 0 1000 100 500 50", "frame user 1 0 0 1000 100 500 50");
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// System.out is swapped so the example's prints are captured, and it is restored in
		// finally even if main throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			com.ixvolix.nite.example.NiteExample.main(new String[] {"3"});
		} finally {
			System.setOut(out);
		}
		assertTrue(bytes.toString().contains("skeleton TRACKED, head (0, 425, 1000) at depth pixel (50.0, 28.8), back to world (0.0, 420.0)"), bytes.toString());
	}

	@Test
	void frameListeners() throws Exception {
		start("rate 100", "frame hand 0 0 1000 user 1 0 0 1000 100 100 100");
		UserTracker users = UserTracker.create();
		HandTracker hands = HandTracker.create();
		CountDownLatch userFrames = new CountDownLatch(3);
		Semaphore handFrames = new Semaphore(0);
		AtomicInteger userCalls = new AtomicInteger();
		// The listener reads and releases its own frame and counts only calls from users that see
		// exactly one user.
		UserTracker.NewFrameListener userListener = tracker -> {
			UserTrackerFrameRef frame = tracker.readFrame();
			if (tracker == users && frame.getUsers().size() == 1) {
				userCalls.incrementAndGet();
				userFrames.countDown();
			}
			frame.release();
		};
		users.addNewFrameListener(userListener);
		hands.addNewFrameListener(tracker -> {
			tracker.readFrame().release();
			handFrames.release();
		});
		assertTrue(userFrames.await(5, TimeUnit.SECONDS));
		assertTrue(handFrames.tryAcquire(3, 5, TimeUnit.SECONDS));
		users.removeNewFrameListener(userListener);
		handFrames.drainPermits();
		assertTrue(handFrames.tryAcquire(2, 5, TimeUnit.SECONDS)); // later callbacks: a user call under way has ended
		// The count is taken only after two further hand callbacks. Five more must then pass with
		// it unchanged, proving that removal stops the calls.
		int calls = userCalls.get();
		assertTrue(handFrames.tryAcquire(5, 5, TimeUnit.SECONDS));
		assertEquals(calls, userCalls.get());
	}
}
