/*
 * Stand-in for the promotions (ad) service, which is not rebuilt. attach gives the Sponsored button
 * an action that tells the user, in the launcher's language, that no promotion is on offer.
 */
import java.util.function.BinaryOperator;

import javax.swing.JButton;
import javax.swing.JOptionPane;

final class LauncherPromotions {
  private final String game;
  private final BinaryOperator<String> text;

  LauncherPromotions(String game, BinaryOperator<String> text) {
    this.game = game;
    this.text = text;
  }

  void attach(JButton button) {
    button.addActionListener(event -> JOptionPane.showMessageDialog(button,
      text.apply("Зараз немає рекламних пропозицій.", "No promotion is on offer right now."),
      game.toUpperCase(java.util.Locale.ROOT), JOptionPane.INFORMATION_MESSAGE));
  }
}
