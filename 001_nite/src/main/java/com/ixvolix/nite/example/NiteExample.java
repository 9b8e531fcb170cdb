/*
 * Prints what NiTE's user and hand trackers report over a set number of frames. main initializes
 * NiTE, creates both trackers and enables every gesture type. In each frame it reads and releases
 * a user frame, then reads and releases a hand frame. A user seen for the first time gets skeleton
 * tracking and PSI pose detection, and a completed WAVE starts hand tracking at the gesture's
 * position.
 */
package com.ixvolix.nite.example;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.ixvolix.nite.GestureData;
import com.ixvolix.nite.GestureType;
import com.ixvolix.nite.HandData;
import com.ixvolix.nite.HandTracker;
import com.ixvolix.nite.HandTrackerFrameRef;
import com.ixvolix.nite.JointType;
import com.ixvolix.nite.NiTE;
import com.ixvolix.nite.Point2D;
import com.ixvolix.nite.Point3D;
import com.ixvolix.nite.PoseData;
import com.ixvolix.nite.PoseType;
import com.ixvolix.nite.Skeleton;
import com.ixvolix.nite.SkeletonState;
import com.ixvolix.nite.UserData;
import com.ixvolix.nite.UserMap;
import com.ixvolix.nite.UserTracker;
import com.ixvolix.nite.UserTrackerFrameRef;
import com.ixvolix.nite.Version;

/**
 * Example: follows the users and hands of a scene for a number of frames (first argument, 10 by
 * default), starting skeleton tracking and PSI pose detection for each new user and hand tracking
 * where a gesture completes.
 */
public class NiteExample {

	public static void main(String[] args) {
		// A non-numeric argument makes Integer.parseInt throw NumberFormatException, and zero or a
		// negative count runs no frames.
		int frames = args.length > 0 ? Integer.parseInt(args[0]) : 10;
		NiTE.initialize();
		Version v = NiTE.getVersion();
		System.out.println("NiTE " + v.getMajor() + "." + v.getMinor() + "." + v.getMaintenance() + "." + v.getBuild());
		UserTracker users = UserTracker.create();
		HandTracker hands = HandTracker.create();
		for (GestureType gesture : GestureType.values()) {
			hands.startGestureDetection(gesture);
		}
		for (int i = 0; i < frames; i++) {
			UserTrackerFrameRef userFrame = users.readFrame();
			System.out.println("frame " + userFrame.getFrameIndex());
			for (UserData user : userFrame.getUsers()) {
				System.out.println("  user " + user.getId() + (user.isNew() ? " new" : "") + (user.isVisible() ? " visible" : "")
						+ (user.isLost() ? " lost" : "") + " at " + text(user.getCenterOfMass())
						+ ", " + pixels(userFrame.getUserMap(), user.getId()) + " pixels in the user map");
				// isNew holds only on a user's first frame, so tracking and pose detection start
				// once per user.
				if (user.isNew()) {
					users.startSkeletonTracking(user.getId());
					users.startPoseDetection(user.getId(), PoseType.PSI);
				}
				Skeleton skeleton = user.getSkeleton();
				System.out.print("    skeleton " + skeleton.getState());
				if (skeleton.getState() == SkeletonState.TRACKED) {
					Point3D<Float> head = skeleton.getJoint(JointType.HEAD).getPosition();
					Point2D<Float> pixel = users.convertJointCoordinatesToDepth(head);
					// The depth pixel and depth are rounded to whole numbers before converting
					// back, which moves the point. A head at (0, 425, 1000) gives pixel (50,
					// 28.75), printed as 28.8. That rounds to (50, 29) and comes back as world
					// (0.0, 420.0).
					System.out.print(", head " + text(head) + " at depth pixel " + text(pixel) + ", back to world " + text(users.convertDepthCoordinatesToJoint(new Point3D<Integer>(Math.round(pixel.getX()), Math.round(pixel.getY()), Math.round(head.getZ())))));
				}
				PoseData psi = user.getPoses(PoseType.PSI);
				// Entered is tested before held, so a frame where the pose is both entered and
				// held prints "enters".
				System.out.println(psi.isEntered() ? ", enters PSI pose" : psi.isExited() ? ", leaves PSI pose" : psi.isHeld() ? ", holds PSI pose" : "");
			}
			userFrame.release();

			HandTrackerFrameRef handFrame = hands.readFrame();
			for (GestureData gesture : handFrame.getGestures()) {
				System.out.println("  gesture " + gesture.getType() + (gesture.isComplete() ? " complete" : " in progress")
						+ " at " + text(gesture.getCurrentPosition()));
				if (gesture.isComplete() && gesture.getType() == GestureType.WAVE) {
					System.out.println("    tracking hand " + hands.startHandTracking(gesture.getCurrentPosition()));
				}
			}
			for (HandData hand : handFrame.getHands()) {
				System.out.println("  hand " + hand.getId() + (hand.isNew() ? " new" : "") + (hand.isTracking() ? " tracked" : "")
						+ (hand.isTouchingFov() ? " touching the edge" : "") + (hand.isLost() ? " lost" : "")
						+ " at " + text(hand.getPosition())
						+ (hand.isLost() ? "" : " = depth pixel " + text(hands.convertHandCoordinatesToDepth(hand.getPosition()))));
			}
			handFrame.release();
		}
		// The trackers are destroyed while NiTE is still initialized, because after shutdown their
		// calls throw IllegalStateException.
		hands.destroy();
		users.destroy();
		NiTE.shutdown();
	}

	/** Pixels of the user map (16-bit little-endian user ids) that show this user. */
	private static int pixels(UserMap map, short id) {
		int count = 0;
		ByteBuffer pixels = map.getPixels().order(ByteOrder.LITTLE_ENDIAN);
		for (int y = 0; y < map.getHeight(); y++) {
			for (int x = 0; x < map.getWidth(); x++) {
				// Stride is the row length in bytes and each id takes 2 bytes, so pixel (x, y)
				// starts at y * stride + 2x. With stride 200, pixel (3, 2) is at byte 406. Bytes
				// past 2 * width in a row are never read.
				if (pixels.getShort(y * map.getStride() + 2 * x) == id) {
					count++;
				}
			}
		}
		return count;
	}

	private static String text(Point3D<Float> p) {
		return String.format("(%.0f, %.0f, %.0f)", p.getX(), p.getY(), p.getZ());
	}

	private static String text(Point2D<Float> p) {
		return String.format("(%.1f, %.1f)", p.getX(), p.getY());
	}
}
