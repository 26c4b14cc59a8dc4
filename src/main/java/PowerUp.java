/*
 * A collectible item that is either placed at a fixed spot by create or thrown by launch, then
 * moved in 8-bit fixed point by update. While thrown, it falls, loses speed, bounces off what
 * gameLevel.landOnPlatform corrects, and blinks before it expires. update reports pickup to
 * gameLevel.onCollectible once the item has touched ground and an actor is close. render draws the
 * sprite found by name in SpriteBank, so that sprite's group must be loaded before loadSprite.
 */
import javax.microedition.lcdui.Graphics;

public final class PowerUp {
	public int type;
	public int spriteIndex;
	public int state;
	public int[] position = new int[2];
	private static String[] spriteNames;
	/**
	 * Position after the move but before landOnPlatform corrects it; a difference shows that the
	 * item hit something.
	 */
	private int[] lastPosition = new int[2];
	private int[] startPosition = new int[2];
	private int[] velocity = new int[2];
	private int[] screenOffset = new int[2];
	/**
	 * Must be true before the item can be collected; thrown items get it only on their first
	 * vertical correction.
	 */
	private boolean hitGround;
	private int lifetime;
	private Sprite sprite = null;
	private int[] spriteOffset = new int[2];
	private int animationTick;

	static {
		PowerUp.spriteNames = new String[] { "PowerUpBlackDiamond.kspr", "PowerUpBoots.kspr", "PowerUpClock.kspr",
				"PowerUpCoinGold.kspr", "PowerUpCoinSilver.kspr", "PowerUpDiamond.kspr", "PowerUpLife.kspr",
				"PowerUpMoneyBag.kspr", "PowerUpPotion.kspr", "PowerUpWhip.kspr" };
	}

	public final void release() {
		this.sprite = null;
	}

	/**
	 * findSprite returns null when the sprite's group is not loaded; update and render then skip
	 * the sprite-based steps. The anchor is set to the bottom centre of the sprite.
	 */
	public final void loadSprite() {
		if (this.spriteIndex < PowerUp.spriteNames.length) {
			this.sprite = SpriteBank.findSprite(PowerUp.spriteNames[this.spriteIndex]);
		}
		if (this.sprite != null) {
			this.spriteOffset[0] = this.sprite.width >> 1;
			this.spriteOffset[1] = this.sprite.height;
		}
		this.animationTick = 0;
	}

	public final void deactivate() {
		this.sprite = null;
	}

	public final void launch(final int[] origin) {
		this.position[0] = origin[0];
		this.position[1] = origin[1];
		// Horizontal speed lies in -1024..1023, up to 4 pixels per tick. Vertical speed is upward
		// between 1536 and 2559, i.e. 6 to 10 pixels per tick.
		this.velocity[0] = (Main.random.nextInt() & 0x7FF) - 1024;
		this.velocity[1] = -((Main.random.nextInt() & 0x3FF) + 1536);
		this.state = 3;
		// The item lives 256 updates while thrown.
		this.lifetime = 256;
		this.hitGround = false;
	}

	public final void update(final GameLevel gameLevel, final Actor actor) {
		if (this.state != 0) {
			if (this.state == 3) {
				// Positions and velocities are fixed point with 8 fractional bits
				this.velocity[1] += 256;
				this.velocity[0] = 248 * this.velocity[0] >> 8;
				this.velocity[1] = 248 * this.velocity[1] >> 8;
				this.startPosition[0] = this.position[0];
				this.startPosition[1] = this.position[1];
				this.position[0] += this.velocity[0];
				this.position[1] += this.velocity[1];
				this.lastPosition[0] = this.position[0];
				this.lastPosition[1] = this.position[1];
				gameLevel.landOnPlatform(this.position, this.startPosition, this.sprite == null ? 0 : this.sprite.width);
				if (this.lastPosition[0] != this.position[0] || this.lastPosition[1] != this.position[1]) {
					// Any correction costs 32/256 of the speed. A horizontal hit then reverses x
					// at 208/256, and a vertical hit does the same for y.
					this.velocity[0] = this.velocity[0] * 224 >> 8;
					this.velocity[1] = this.velocity[1] * 224 >> 8;
				}
				if (this.lastPosition[0] != this.position[0]) {
					this.velocity[0] = -(this.velocity[0] * 208 >> 8);
				}
				if (this.lastPosition[1] != this.position[1]) {
					this.hitGround = true;
					this.velocity[1] = -(this.velocity[1] * 208 >> 8);
					// Vertical speed below 512 (2 pixels per tick) stops the bounce.
					if (Math.abs(this.velocity[1]) < 512) {
						this.velocity[1] = 0;
					}
				}
				--this.lifetime;
				// An item with sprite index 0 never expires: its lifetime is held at 32, so it
				// keeps blinking.
				if (this.lifetime < 0 && this.spriteIndex != 0) {
					this.state = 0;
				} else if (this.lifetime < 32 && this.spriteIndex == 0) {
					this.lifetime = 32;
				}
			}
			// Horizontal drift under 96 is zeroed in every active state.
			if (Math.abs(this.velocity[0]) < 96) {
				this.velocity[0] = 0;
			}
			if (actor != null && this.sprite != null && this.hitGround) {
				final int[] actorPosition;
				final int distanceX = Math.abs(((actorPosition = actor.getPosition())[0] >> 8) - (this.position[0] >> 8));
				final int distanceY = Math.abs((actorPosition[1] >> 8) - (this.position[1] >> 8));
				// Positions are shifted to pixels. The actor must be within half the sprite's
				// width and half its height of the item.
				if (distanceX < this.sprite.width >> 1 && distanceY < this.sprite.height >> 1) {
					gameLevel.onCollectible(this);
				}
			}
		}
	}

	public final void render(final Graphics graphics, final GameLevel gameLevel) {
		if (this.sprite != null && this.state != 0) {
			// Blink shortly before disappearing
			if (this.state == 3 && this.lifetime < 32 && (this.lifetime & 0x4) == 0x4) {
				return;
			}
			this.screenOffset[0] = (this.position[0] >> 8) - gameLevel.cameraPos[0];
			this.screenOffset[1] = (this.position[1] >> 8) - gameLevel.cameraPos[1];
			int frame = 0;
			if (this.state == 2 || this.state == 3) {
				// In states 2 and 3 the frame advances once every two renders and wraps at
				// frameCount.
				frame = (this.animationTick++ >> 1) % this.sprite.frameCount;
			}
			this.sprite.frame = frame;
			this.sprite.draw(graphics, this.screenOffset, this.spriteOffset, false);
		}
	}

	public static PowerUp create(final int index, final int variant, final int type, final int x, final int y) {
		final PowerUp powerUp = new PowerUp();
		// Placed items always use sprite index 5. They start with hitGround set, so they can be
		// collected at once, and the pixel coordinates are turned into fixed point.
		powerUp.spriteIndex = 5;
		powerUp.state = 1;
		powerUp.type = type;
		powerUp.hitGround = true;
		powerUp.position[0] = x << 8;
		powerUp.position[1] = y << 8;
		powerUp.loadSprite();
		return powerUp;
	}
}
