final class TaskRunner implements Runnable
{

    private final GameCanvas owner;

    TaskRunner(GameCanvas gamecanvas)
    {
        owner = gamecanvas;
    }

    public final void run()
    {
        // Runs the hud only while the game is locked; a paid answer stores progress 2, which
        // the offer screen waits for.
        if(!owner.unlocked){
        	// A fresh hud is made for each run. Once unlocked, later runs do nothing.
        	owner.hud = MediaFactory.create();
        	owner.hud.init(owner.partnerId,owner.partnerKey);
        	owner.unlocked = owner.hud.execute();
        	if(owner.unlocked){
        		owner.progress = 2;
        		// Stored at once, so the unlock holds after a restart.
        		owner.saveProgress();
        	}
    	}
    }
}
