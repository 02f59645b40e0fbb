/*
 * A mutable pair of XP total and level with no checks: the setters accept any value, so the code
 * calling them must keep the two consistent.
 */
package lorsatec.chatXP.data;

/**
 * One player's running XP total and chat level.
 */
public final class PlayerChatData {

    private double xp;
    private int level;

    public PlayerChatData(double xp, int level) {
        this.xp = xp;
        this.level = level;
    }

    public double getXp() {
        return this.xp;
    }

    public void setXp(double xp) {
        this.xp = xp;
    }

    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
