package nils.slideshow5000;

/** The app as a free build would run it: only tests start it. */
public class FreeBuildApplication extends Slideshow5000Application
{
	@Override
	public boolean IsFreeVersion()
	{
		return true;
	}
}
