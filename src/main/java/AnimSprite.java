/*
 * One animation of a BitmapFont played at a position. Loops: 1 plays once, n plays n times,
 * 0 or less repeats for ever; animation -1 shows nothing and counts as done. currentFrame is the
 * step of the animation, not the sheet's frame number.
 */
public final class AnimSprite
{
    BitmapFont sheet;
    int x;
    int y;
    int animation = -1;
    int currentFrame = 0;

    private int elapsed = 0;
    private int loops = 0;
    private boolean done = true;

    AnimSprite(BitmapFont sheet, int x, int y)
    {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    // Asking again for the animation that is playing only changes its loop count; a finished or
    // different one starts from its first step.
    void setAnimation(int anim, int loopCount)
    {
        loops = loopCount;
        if (anim == animation && !done)
        {
            return;
        }

        animation = anim;
        currentFrame = 0;
        elapsed = 0;
        done = anim < 0 || sheet.getEntryCount(anim) == 0;
    }

    void setPosition(int newX, int newY)
    {
        x = newX;
        y = newY;
    }

    void setFrame(int step)
    {
        if (animation >= 0)
        {
            currentFrame = step % sheet.getEntryCount(animation);
            elapsed = 0;
        }
    }

    boolean isDone()
    {
        return done;
    }

    void update(int ms)
    {
        if (done)
        {
            return;
        }

        if (ms < BitmapFont.minStep)
        {
            ms = BitmapFont.minStep;
        }
        else if (ms > BitmapFont.maxStep)
        {
            ms = BitmapFont.maxStep;
        }
        elapsed += ms;

        int first = sheet.animStart[animation];
        int count = sheet.getEntryCount(animation);

        // A step of 0 ms holds until the animation changes.
        while (sheet.stepTime[first + currentFrame] > 0 && elapsed >= sheet.stepTime[first + currentFrame])
        {
            elapsed -= sheet.stepTime[first + currentFrame];
            currentFrame++;
            if (currentFrame == count)
            {
                if (loops > 0 && --loops == 0)
                {
                    currentFrame = count - 1;
                    elapsed = 0;
                    done = true;
                    return;
                }
                currentFrame = 0;
            }
        }
    }

    // A finished animation keeps showing its last step.
    void draw()
    {
        if (animation < 0)
        {
            return;
        }

        sheet.drawFrame(GameCanvas.graphics, sheet.getEntryValue(animation, currentFrame), x, y, 0);
    }
}
