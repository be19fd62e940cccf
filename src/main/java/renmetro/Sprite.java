package renmetro;

/**
 * One entity: a monster slot (player, allies, enemies, vehicles, barrels) or an object slot
 * (shots, particles, pickups). A slot is free while its health is 0. The types follow how
 * MarineGame casts and assigns each field.
 */
final class Sprite {
	int x;
	int y;
	int halfWidth;
	int halfHeight;
	int airHeight;
	byte verticalSpeed;
	byte speedX;
	byte speedY;
	byte driftY;
	byte moveDir;
	byte facing;
	byte facingStep;
	int animTick;
	byte frameCount;
	byte frameStep;
	byte kind;
	byte team;
	byte rank;
	int health;
	int maxHealth;
	int carriedHealth;
	int damage;
	byte acceleration;
	byte maxSpeed;
	byte friction;
	byte aggression;
	int bonus;
	byte claimed;
	int targetX;
	int targetY;
	byte canMoveX;
	byte canMoveY;
	boolean onGround;
	int cooldown;
	int actionTimer;
	int seed;

	Sprite(byte kind) {
		this.kind = kind;
	}
}
