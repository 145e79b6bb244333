/**
 * Only while owner.revived is false, builds owner.hud, initialises it with the partner id and key,
 * and stores execute's result in revived.
 */
final class LoadTask implements Runnable
{

    private final GameCanvas owner;

    LoadTask(GameCanvas gamecanvas)
    {
        owner = gamecanvas;
    }

    public final void run()
    {
        if(!owner.revived){
        	owner.hud = MediaFactory.create();
        	owner.hud.init(owner.partnerId,owner.partnerKey);
        	owner.revived = owner.hud.execute();
    	}
    }
}
