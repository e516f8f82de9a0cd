package com.dalmeria.cattorrent.tracker;

import com.dalmeria.cattorrent.model.Tracker;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Interface for all trackers.
 */
public interface TrackerClient extends Runnable {

    /* Source of random transaction ids. */
  static final Random random = new SecureRandom();

  /**
   * In UdpTracker, stop clears the running flag, so later scheduled runs send nothing.
   */
  void stop();

  Tracker getStatus();
}
