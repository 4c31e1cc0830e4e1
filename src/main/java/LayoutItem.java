// A layout node that runs its own page timer
public interface LayoutItem extends TimerListener {
}
