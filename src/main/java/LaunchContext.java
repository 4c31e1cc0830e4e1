import javax.microedition.midlet.MIDlet;

// The abstract MIDlet base that the start screens are handed as their parent
public abstract class LaunchContext extends MIDlet {
}
