package com.ixlerel.dev333579.app652890;

/**
 * How the players play remote tracks: streamed from the network.
 */
public enum PlayerType { STREAM }
