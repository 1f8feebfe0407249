/*
 * Models the player unit on top of Unit, keeping a remaining-count, timers and paired item slots
 * in state and bar values with their maxima in stats. onStep turns key codes into facing and
 * movement actions, while think counts down the blink and timer counters each tick before handing
 * over to Unit. applyEffect either refills stats[4] or stats[3] up to their caps or adds to an
 * (id, count) slot pair from state[15] on. paint draws the HUD from these values.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public class Hero extends Unit {

	private SpriteRenderer renderer;

	public Hero(GameContext context) {
		super(context, 0, 33);
		renderer = context.renderer;
	}

	void reset() {
		setSize(1, 0, 0);
		// state[12] starts at 3 and shows on the HUD plus one; clearTarget spends one per call
		// until it reaches zero.
		state[12] = 3;
		for (int i = 13; i < state.length; i++) {
			state[i] = 0;
		}
		state[11] = 120;
	}

	void clearTarget() {
		// While the count is positive, the unit returns to the tile in state[2..3] with full bars
		// and a recentred camera instead of Unit.clearTarget running.
		if (state[12] > 0) {
			state[12]--;
			state[0] = state[2];
			state[1] = state[3];
			world.tileToPixel(state[0], state[1], stats);
			setAction(0, 0, 0);
			stats[3] = stats[5];
			stats[4] = stats[6];
			world.updateCamera(stats[0], stats[1], false, true);
			state[13] = state[14] = 0;
			state[11] = 120;
		} else {
			super.clearTarget();
			world.redrawFlags = 127;
		}
	}

	void addStat(int statIndex, int amount) {
		world.dirty |= 3;
		// The +5 offset targets the maxima, so addStat(0, n) raises stats[5], the cap of stats[3].
		stats[statIndex + 5] += amount;
	}

	void clearExpiredSlots() {
		for (int i = 15; i < state.length; i += 2) {
			// This tests the id entry, not the count, so any pair whose id is 5 or less is
			// emptied.
			if (state[i] <= 5) {
				state[i + 1] = 0;
				state[i] = 0;
			}
		}
	}

	boolean applyEffect(int detail, int duration, boolean first) {
		if (duration > 0) {
			world.dirty |= 3;
		}
		switch (detail) {
		case 0:
			if (duration <= 0) {
				duration = 50;
			}
			// Clamped to [0, stats[6]]; for example 30 + 50 with a cap of 60 gives 60.
			stats[4] = (short) Math.max(0, Math.min(stats[4] + duration, stats[6]));
			state[14] = 18;
			return true;
		case 1:
			if (duration <= 0) {
				duration = 100;
			}
			stats[3] = (short) Math.max(0, Math.min(stats[3] + duration, stats[5]));
			state[13] = 18;
			return true;
		default:
			int slot = 0;
			// A pair already holding detail wins; otherwise the first empty pair is taken, but
			// only when adding.
			for (int k = 15; k < state.length; k += 2) {
				if (state[k] == detail) {
					slot = k;
					continue;
				}
				if (slot == 0 && state[k] == 0 && duration > 0) {
					slot = k;
				}
			}

			if (slot <= 0) {
				return false;
			}
			// Rejects removing more than is held, such as count 2 with duration -3.
			if (state[slot + 1] + duration < 0) {
				return false;
			}
			// With first false the call only reports whether the change fits.
			if (first) {
				state[slot + 1] += duration;
				if (state[slot + 1] > 0) {
					state[slot] = (byte) detail;
				} else {
					state[slot] = 0;
				}
				if (duration > 0) {
					String amount = String.valueOf(duration);
					String name = renderer.getText(10, detail - 3);
					renderer.showMessage(renderer.formatText(renderer.getText(11, 0), new String[] { amount, name }), null);
				}
			}
			return true;
		}
	}

	void onStep(int key, boolean advanced) {
		if (key == 0) {
			if (advanced && state[10] != 0) {
				setAction(state[9], 0, 0);
			}
		} else {
			int direction = -1;
			switch (key) {
			// Negative codes -1 to -4 map to directions 2, 0, 3 and 1.
			case -4:
				direction = 1;
				break;

			case -3:
				direction = 3;
				break;

			case -2:
				direction = 0;
				break;

			case -1:
				direction = 2;
				break;

			case '3':
			case '5':
				if (stats[4] > 1) {
					world.notifyHit();
					stats[4]--;
					world.dirty |= 4;
				}
				break;

			default:
				break;
			}
			if (direction >= 0) {
				// A new direction only turns; pressing the current one again sets state[10] to 1
				// and marks the world dirty.
				if (state[9] != direction) {
					setAction(direction, state[10], 0);
				} else if (state[10] != 1) {
					setAction(direction, 1, 0);
					state[6] = 1;
					world.dirty |= 1;
				}
			}
		}
	}

	void paint(Graphics g) {
		if (frames == null) {
			return;
		}
		int[] frame = frames[frames.length - 4];
		int hudY = SpriteRenderer.screenHeight - 2;
		// While the counter runs, the bar hides for two ticks and shows for two, for example
		// hidden at 18 and 19 and shown at 16 and 17.
		if (state[13] == 0 || state[13] / 2 % 2 == 0) {
			renderer.drawTiles(g, frame, 0, SpriteRenderer.screenHeight, 0, -1, null);
		}
		if (state[14] == 0 || state[14] / 2 % 2 == 0) {
			renderer.drawTiles(g, frame, 0, SpriteRenderer.screenHeight, 1, -1, null);
		}
		renderer.drawDigits(g, 20, hudY, String.valueOf(state[12] + 1), true, null);
		// Scales to 27 pixels: 50 of 100 gives 13.
		int fill = stats[3] * 27 / stats[5];
		g.setColor(0xffffff);
		g.drawRect(34, hudY - 7, 28, 6);
		g.setColor(0xff);
		g.fillRect(35, hudY - 6, fill, 5);
		fill = stats[4] * 27 / stats[6];
		g.setColor(0xffffff);
		g.drawRect(75, hudY - 7, 28, 6);
		g.setColor(0xf0f000);
		g.fillRect(76, hudY - 6, fill, 5);
	}

	int[] getFrame(int index) {
		if (frames == null) {
			return null;
		} else {
			return frames[frames.length - 3 + index];
		}
	}

	int directionTo(Unit target) {
		int dx = target.stats[0] - stats[0];
		int dy = target.stats[1] - stats[1];
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		if (absX == 0) {
			return dy <= 0 ? 4 : 0;
		}
		if (absY == 0) {
			return dx <= 0 ? 6 : 2;
		}
		// Above 173 the offset is mostly horizontal and below 58 mostly vertical. For example dx=3
		// and dy=-2 give 150, which is diagonal direction 3.
		int ratio = (absX * 100) / absY;
		if (ratio > 173) {
			return dx <= 0 ? 6 : 2;
		}
		if (ratio > 58) {
			if (dx <= 0) {
				return dy <= 0 ? 5 : 7;
			} else {
				return dy <= 0 ? 3 : 1;
			}
		} else {
			return dy <= 0 ? 4 : 0;
		}
	}

	boolean think(int event, int key) {
		if (state[13] > 0) {
			state[13]--;
		}
		if (state[14] > 0) {
			state[14]--;
		}
		if (state[11] > 0) {
			state[11]--;
		}
		return super.think(event, key);
	}
}
