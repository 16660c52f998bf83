/*
 * One animation of a BitmapFont played at a position. Loops: 1 plays once, n plays n times,
 * 0 or less repeats for ever; animation -1 shows nothing and counts as done.
 */
public final class AnimSprite
{
    BitmapFont sheet;
    int x;
    int y;
    int animation = -1;
    int currentStep = 0;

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
        currentStep = 0;
        elapsed = 0;
        done = anim < 0 || sheet.getStepCount(anim) == 0;
    }

    void setPosition(int newX, int newY)
    {
        x = newX;
        y = newY;
    }

    void setStep(int step)
    {
        if (animation >= 0)
        {
            currentStep = step % sheet.getStepCount(animation);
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

        if (ms < BitmapFont.minDelta)
        {
            ms = BitmapFont.minDelta;
        }
        else if (ms > BitmapFont.maxDelta)
        {
            ms = BitmapFont.maxDelta;
        }
        elapsed += ms;

        int first = sheet.animStart[animation];
        int count = sheet.getStepCount(animation);

        // A step of 0 ms holds until the animation changes.
        while (sheet.stepTime[first + currentStep] > 0 && elapsed >= sheet.stepTime[first + currentStep])
        {
            elapsed -= sheet.stepTime[first + currentStep];
            currentStep++;
            if (currentStep == count)
            {
                if (loops > 0 && --loops == 0)
                {
                    currentStep = count - 1;
                    elapsed = 0;
                    done = true;
                    return;
                }
                currentStep = 0;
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

        sheet.drawFrame(GameCanvas.graphics, sheet.getStepFrame(animation, currentStep), x, y, 0);
    }
}
