/*
 * Runs the whole application on one thread that the constructor starts. That thread checks the
 * screen size, shows the splash images, loads the font and the saved sound option, loops in the
 * main menu until the user quits, and then destroys the midlet. Every menu follows the same
 * pattern: Ui.startScroll builds the list, then a frame loop takes keys, updates the scroll,
 * repaints the cached background under the changed rectangle, flushes and throttles until the
 * result is not -1, and Ui.clearScroll ends it. All screens share the composed background and the
 * clip rectangle computed with it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BinLifeCanvas extends GameCanvas implements Runnable, CommandListener {

  /**
   * Attached only while startGame runs, so the menu softkey appears only during play.
   */
  private Command menuCommand;
  private BinLifeMidlet midlet;
  private int screenWidth, screenHeight;
  private Thread thread;
  private Graphics graphics;
  /**
   * Sound setting in element 0: nonzero means on. Read from and saved to record 1 of the "Options"
   * store.
   */
  private byte[] options;
  /**
   * Cached composite of the main artwork plus the game logo. Null forces runMainMenu to rebuild it
   * and recompute the clip.
   */
  private Image background = null;
  /**
   * 8x8-pixel tile font used by the high score, rules and credits screens, and handed to each
   * game.
   */
  private TileSprite spriteSheet;

  /**
   * Upper bound on game.stage in startGame's play loop. The game keeps looping while its stage is
   * below this value.
   */
  private int retryLimit = 6;

  public BinLifeCanvas(BinLifeMidlet midlet) {
    this.midlet = midlet;

    // The thread starts here, so all drawing and menu logic runs in run() on this thread rather
    // than in platform callbacks.
    this.thread = new Thread(this);
    this.menuCommand = new Command("Menu", Command.EXIT, 1);
    this.setCommandListener(this);
    this.thread.start();

  }

  /**
   * Platform visibility callbacks only flip the shared Ui pause flags. Hiding the canvas also asks
   * for the pause menu.
   */
  public final void showNotify() {
    resume();
  }

  public final void hideNotify() {
    pause();
  }

  public static void resume() {
    Ui.paused = false;
  }

  public static void pause() {
    Ui.paused = true;
    Ui.pauseMenuRequested = true;
  }

  /**
   * Ends in destroyMidlet in every case: after the menu returns, after a failed splash or options
   * load, after a too-small screen, or after any exception.
   */
  public final void run() {
    try {
      Ui.throttleFrame(10);

      graphics = getBackBuffer();
      screenWidth = getWidth();
      screenHeight = getHeight();

      // The layout needs at least 119x127 pixels
      if (screenWidth >= 119 && screenHeight >= 127) {
        if (showSplashScreens() && loadOptions()) {
          Ui.waitForKeyOrTimeout(this, 2000, false);
          runMainMenu();
        }
      } else {
        Ui.drawError(this, graphics, Ui.invalidResolution, "");
      }

    } catch (Exception ex) {
      Ui.drawError(this, graphics, Ui.genericError, ex.toString());
    }

    // Destroy midlet
    destroyMidlet();
  }

  /**
   * Raises the pause menu request for the running game through the shared Ui flags. No drawing
   * happens on this callback thread.
   */
  public final void commandAction(Command cmd, Displayable disp) {
    if (cmd == menuCommand) {
      Ui.interrupted = true;
      Ui.pauseMenuRequested = true;
    }
  }

  private void destroyMidlet() {
    midlet.destroyApp(false);
    midlet.notifyDestroyed();
  }

  /**
   * Shows three images centred on the back buffer. The first two close on a key or a 2000 ms
   * timeout, and the title waits for a key. Any failed image load reports introFailed and returns
   * false, so run skips the menu.
   */
  private boolean showSplashScreens() {
    try {
      graphics.setColor(0xFFFFFF);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      Image logo = Image.createImage("/VMLogo.png");
      graphics.drawImage(logo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      flush();
      Ui.waitForKeyOrTimeout(this, 2000, true);

      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      Image gameLogo = Image.createImage("/BLLogo.png");
      graphics.drawImage(gameLogo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      flush();
      Ui.waitForKeyOrTimeout(this, 2000, true);

      Image title = Image.createImage("/TitleScreen.png");
      graphics.drawImage(title, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      flush();
      Ui.waitForKey(this, true);
      return true;
    } catch (Exception ex) {
      Ui.drawError(this, graphics, Ui.introFailed, ex.toString());
      return false;
    }
  }

  /**
   * Returns false only if the font or record store setup fails. A missing or unreadable options
   * record is not an error.
   */
  private boolean loadOptions() {
    RecordStore rs = null;

    // Load font
    try {
      Image font = Image.createImage("/Font.png");
      spriteSheet = new TileSprite(font, 8, 8);
      Ui.ensureRecordStore(6);
    } catch (Exception ex) {
      Ui.drawError(this, graphics, Ui.initFailed, ex.toString());
      return false;
    }

    // Read saved options, sound is on by default
    try {
      rs = RecordStore.openRecordStore("Options", false);
      options = rs.getRecord(1);
      rs.closeRecordStore();
    } catch (Exception ex) {
      // Fallback when the store or record 1 is missing: a one-byte array with sound on. The store
      // is closed if it was opened before the failure.
      options = new byte[1];
      options[0] = 1;
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception ex2) {
        }
      }
    }
    return true;
  }

  private boolean runMainMenu() {
    int choice = 0;

    // Menu area as x, y, width, height in screen coordinates. Index 1 and index 3 are filled when
    // the background is built.
    int[] clip = new int[4];
    clip[0] = 0;
    clip[2] = screenWidth;

    Image selection = null;
    TileSprite gallery = null;
    boolean gamePlayed = false;

    do {
      // Reset transformation
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);

      try {
        // Load background
        if (background == null) {
          Image artwork = Image.createImage("/MainBG.png");
          background = Image.createImage(artwork.getWidth(), artwork.getHeight());
          Graphics g = background.getGraphics();
          g.drawImage(artwork, 0, 0, Graphics.LEFT | Graphics.TOP);

          artwork = Image.createImage("/GameLogo.png");
          int h = artwork.getHeight();
          int x = background.getWidth();
          int y = background.getHeight();

          // Logo top in background-image coordinates. It skips the part of the image cropped off
          // when the image is taller than the screen. Example: screen height 160, image 208 gives
          // (208-160)/2 + 6 = 30.
          clip[1] = Math.max((y - screenHeight) / 2, 0) + (screenHeight < 146 ? 1 : 6);
          g.drawImage(artwork, x / 2, clip[1], Graphics.TOP | Graphics.HCENTER);

          // Moves below the logo and converts to screen coordinates, because the background is
          // drawn centred. Continuing the example with a 40-pixel logo: 30 + 40 + (160-208)/2 + 6
          // = 52, so the menu height is 160 - 52 - 6 = 102.
          clip[1] += h + (screenHeight - y) / 2 + 6;
          clip[3] = screenHeight - clip[1] - 6;
        }

        // Load selection highlight
        if (selection == null) {
          selection = Image.createImage("/MenuHighlight.png");
        }

        // Load gallery
        if (gallery == null) {
          Image font = Image.createImage("/MenuFont.png");
          // The menu font image is split into six equal-height rows, one per tile.
          gallery = new TileSprite(font, font.getWidth(), font.getHeight() / 6);
        }

      } catch (Exception ex) {
        Ui.drawError(this, graphics, Ui.initFailed, ex.toString());
        return false;
      }

      // Show credits if required
      if (gamePlayed) {
        // After returning from a game, the high score table is shown before the menu reappears.
        showHighScores(clip);
        gamePlayed = false;
      }

      // Draw background
      graphics.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      // Each newline-separated line is one entry. The current choice is passed back in, so the
      // highlight returns to the last selected entry.
      Ui.startScroll(" \n\"\n#\n$\n%\n", choice, screenWidth / 2 + 13, clip[1], 140, clip[3], Graphics.TOP | Graphics.HCENTER, gallery, 0, 0, selection, selection.getHeight(), 3);

      // Scroll menu
      for (; ;) {
        int keys = takeKeys();
        choice = Ui.updateScroll(keys);

        int[] crect = Ui.getScrollChangedRect();
        if (crect != null) {
          // Repaints the background only inside the rectangle the scroll reports as changed,
          // instead of the whole screen.
          graphics.setClip(crect[0], crect[1], crect[2], crect[3]);
          graphics.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
          graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        Ui.drawScroll(graphics, false);

        flush();

        // Yield
        Ui.throttleFrame(50);

        // Check for input
        if (choice != -1) break;
      } // scroll

      // Handle status
      Ui.clearScroll();
      // Shifts every nonzero selection up by one, so a selection of 1 reaches case 2 and a
      // selection of 4 reaches 5, which ends the loop. The case 1 branch is never reached from
      // here.
      if (choice > 0) ++choice;

      switch (choice) {
        case 0:
          // Dropped because the game may draw over the screen. The next pass reloads it, just as
          // it rebuilds the background that runStartMenu clears.
          gallery = null;
          gamePlayed = runStartMenu(clip, selection);
          break;

        case 1:
          runSoundOption(clip, selection);
          break;

        case 2:
          showHighScores(clip);
          break;

        case 3:
          showRules(clip);
          break;

        case 4:
          showCredits(clip);
          break;
      }

      if (choice > 0) {
        // Undoes the earlier shift so the next startScroll highlights the same entry. For example,
        // 3 (credits after the shift) goes back to 2.
        if (choice != 5) --choice;
      }

      // Quit?
    } while (choice != 5);

    return true;
  }

  /**
   * Returns true only when a game was started, which makes the main menu show high scores
   * afterwards.
   */
  private boolean runStartMenu(int[] clip, Image selection) {
    int state = 0;
    boolean result = false;

    TileSprite gallery = null;
    boolean showResume = false;

    // Load gallery
    try {
      Image font = Image.createImage("/SubMenuFont.png");
      gallery = new TileSprite(font, font.getWidth(), font.getHeight() / 8);
    } catch (Exception ex) {
      Ui.drawError(this, graphics, Ui.resLoadFailed, ex.toString());
      return false;
    }

    // Draw background
    graphics.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

    RecordStore rs = null;
    try {
      // Used only as an existence check: opening without create throws when there is no "AutoSave"
      // store, which leaves showResume false.
      rs = RecordStore.openRecordStore("AutoSave", false);
      rs.closeRecordStore();
      showResume = true;
    } catch (Exception ex) {

    }

    // Show start menu
    Ui.startScroll((showResume ? " \n" : "") + "!\n\"\n#\n$\n%\n", state, screenWidth / 2 + 13, clip[1], 140, clip[3], Graphics.TOP | Graphics.HCENTER, gallery, 0, 0, selection, selection.getHeight(), 3);

    for (; ;) {
      int keys = takeKeys();
      state = Ui.updateScroll(keys);

      int[] crect = Ui.getScrollChangedRect();
      if (crect != null) {
        graphics.setClip(crect[0], crect[1], crect[2], crect[3]);
        graphics.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setClip(0, 0, screenWidth, screenHeight);
      }
      Ui.drawScroll(graphics, false);
      flush();

      // Yield
      Ui.throttleFrame(50);

      // Check for input
      if (state != -1) break;
    }

    // Handle selection
    Ui.clearScroll();
    graphics.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    // Without the resume entry, the first visible entry is treated as case 1, so entries map to
    // modes 0 to 3 either way.
    if (!showResume) ++state;
    switch (state) {
      // Resume
      case 0:
        // Every game start clears the cached background so the main menu recomposes it after play.
        background = null;
        startGame(true, 0);
        result = true;
        break;

      case 1:
        background = null;
        startGame(false, 0);
        result = true;
        break;


      case 2:
        background = null;
        startGame(false, 1);
        result = true;
        break;

      case 3:
        background = null;
        startGame(false, 2);
        result = true;
        break;

      case 4:
        background = null;
        startGame(false, 3);
        result = true;
        break;

    }
    return result;
  }

  private void runSoundOption(int[] clip, Image selection) {
    int cursor = 0;

    TileSprite gallery = null;

    // Load gallery
    try {
      Image font = Image.createImage("/SubMenuFont.png");
      gallery = new TileSprite(font, font.getWidth(), font.getHeight() / 8);
    } catch (Exception ex) {
      Ui.drawError(this, graphics, Ui.resLoadFailed, ex.toString());
      return;
    }

    // Show options
    for (; ;) {
      // Draw background
      graphics.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      // The first entry's label depends on the current sound byte. The scroll is rebuilt on every
      // pass of the outer loop, so the label follows each toggle.
      Ui.startScroll((options[0] != 0 ? "&" : "'") + "\n%\n", cursor, screenWidth / 2 + 13, clip[1], 140, clip[3], Graphics.TOP | Graphics.HCENTER, gallery, 0, 0, selection, selection.getHeight(), 3);

      // Scroll options
      for (; ;) {
        int keys = takeKeys();
        cursor = Ui.updateScroll(keys);

        int[] crect = Ui.getScrollChangedRect();
        if (crect != null) {
          Ui.restoreClip(graphics, crect);
          graphics.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
          graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        Ui.drawScroll(graphics, false);
        flush();

        // Yield
        Ui.throttleFrame(50);

        // Check for input
        if (cursor != -1) break;
      }

      // Handle status
      Ui.clearScroll();
      switch (cursor) {
        case 0:
          // Flips between exactly 0 and 1, whatever nonzero value was stored.
          options[0] = (byte) (options[0] != 0 ? 0 : 1);
          break;
      }

      // Quit?
      if (cursor == 1) break;
    }

    // Save options
    try {
      // Saved once on leaving the screen. An empty new store gets its first record through
      // addRecord, and an existing one has record 1 overwritten. Failures are ignored and the
      // in-memory setting stays.
      RecordStore rs = RecordStore.openRecordStore("Options", true);
      try {
        if (rs.getNumRecords() == 0) rs.addRecord(options, 0, options.length);
        else rs.setRecord(1, options, 0, options.length);
      } finally {
        rs.closeRecordStore();
      }
    } catch (Exception ex) {
    }
  }

  private void showHighScores(int[] clip) {
    // Pick up pressed keys
    int keys = takeKeys();

    // Draw background
    graphics.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    Ui.loadHighScores(clip[0], clip[1], clip[2], clip[3], Graphics.TOP | Graphics.LEFT, spriteSheet, -1, 3);

    // Show high scores
    for (; ; ) {
      int keys_last = keys;
      Ui.drawHighScores(graphics, false);
      flush();

      // Yield
      Ui.throttleFrame(50);

      // Check for input
      keys = takeKeys();
      // True only when the DOWN_ACTION bit is set now and was clear in the previous frame. A newly
      // pressed key therefore closes the screen; a key that stays held does not.
      if ((keys & DOWN_ACTION) > (keys_last & DOWN_ACTION)) break;
    }

    Ui.clearHighScores();
  }

  private void showRules(int[] clip) {
    // The rules text is laid out in short lines for the 8x8 font inside the menu clip area.
    Ui.startScrollText("^_ СКОРОСТЬ\nПРОКРУТКИ\n%& ПРОКРУТКА\nВВЕРХ/ВНИЗ.\n\nВАМ НУЖНО СОБРАТЬ\nПРЯМУЮ ЛИНИЮ\n(ВЕРТИКАЛЬНО,\nГОРИЗОНТАЛЬНО ИЛИ\nПО ДИАГОНАЛИ) ИЗ\n5 ИЛИ БОЛЕЕ\nШАРИКОВ ОДНОГО\nЦВЕТА. КОГДА ВЫ\nЭТО СДЕЛАЕТЕ\nЛИНИЯ ИСЧЕЗНЕТ\nС ПОЛЯ. КАЖДЫЙ\nХОД В СЛУЧАЙНЫХ\nМЕСТАХ ПОЯВЛЯЕТСЯ\n3 НОВЫХ ШАРИКА.\nИМЕЕТСЯ ПРЕВЬЮ\nШАРИКОВ НА\nИГРОВОМ ПОЛЕ И В\nЦЕНТРЕ СВЕРХУ\nЭКРАНА. КАЖДЫЙ\nХОД ВЫ МОЖЕТЕ\nДВИГАТЬ 1 ШАРИК -\nКЛИКНИТЕ НА\nШАРИКЕ ЧТОБЫ\nВЫБРАТЬ ЕГО\n(ОН НАЧНЕТ\nПОДСВЕЧИВАТЬСЯ)\nЗАТЕМ КЛИКНИТЕ НА\nСВОБОДНУЮ КЛЕТКУ\nЧТОБЫ ПОДВИНУТЬ\nШАРИК. ЕСЛИ ЕСТЬ\nСВОБОДНЫЙ ПУТЬ ДО\nПУСТОЙ КЛЕТКИ, ТО\nШАРИК ТУДА\nПЕРЕДВИНЕТСЯ.\nКОГДА ВЫ СОБЕРЕТЕ\nЛИНИЮ ИЗ 5 ИЛИ\nБОЛЕЕ ШАРИКОВ, ТО\nВЫ СМОЖЕТЕ\nПЕРЕДВИНУТЬ ЕЩЕ 1\nШАРИК В ТОТ-ЖЕ\nХОД. ШАРИКИ МОГУТ\nДВИГАТСЯ ТОЛЬКО\nПО ВЕРТИКАЛИ ИЛИ\nГОРИЗОНТАЛИ, ОНИ\nНЕ МОГУТ ДВИГАТСЯ\nПО ДИАГОНАЛИ. ЧЕМ\nБОЛЬШЕ ШАРИКОВ ВЫ\nУБИРАЕТЕ С ПОЛЯ\nЗА ХОД, ТЕМ\nБОЛЬШЕ\nНАЧИСЛЯЕТСЯ ОЧКОВ\n.\nИМЕЕТСЯ 3\nДОПОЛНИТЕЛЬНЫХ\nТИПА ИГРЫ -\nКУБИКИ (\\),\nБОНУС (]) И\nСЛОЖНЫЕ ЛИНИИ (#)\nТЕКУЩИЙ ТИП ИГРЫ\nОТОБРАЖАЕТСЯ В\nВЕРХУ ЭКРАНА\nСЛЕВА ОТ ОЧКОВ\nВ ВИДЕ ИКОНКИ.\nТИП КУБИКИ ТОЖЕ\nЧТО И ЛИНИИ,\nТОЛЬКО СОБИРАТЬ\nНАДО НЕ ЛИНИИ А\nПРЯМОУГОЛЬНИКИ\n2Х2 ШАРИКА ИЛИ\nБОЛЕЕ.\nТИП БОНУС ТОЖЕ\nЧТО И ЛИНИИ,\nТОЛЬКО КАЖДЫЙ\nРАЗ, КАК ВЫ\nУБИРАЕТЕ ШАРИКИ\nС ПОЛЯ,\nПОЯВЛЯЕТСЯ ЕШЕ 1\nБОНУСНЫЙ ШАРИК\nВ ТОТ-ЖЕ ХОД.\nБОНУСНЫЙ ШАРИК -\nУНИВЕРСАЛЬНЫЙ\nШАРИК, КОТОРЫЙ\nАВТОМАТИЧЕСКИ\nСОВПВДВЕТ С\nНУЖНЫМ ЦВЕТОМ.\nТИП СЛОЖНЫЕ ЛИНИИ\nТОЖЕ ЧТО И ЛИНИИ,\nТОЛЬКО ВЫ НЕ\nМОЖЕТЕ ДВИГАТЬ\nШАРИК В ТОТ-ЖЕ\nХОД КОГДА ВЫ\nСОБИРАЕТЕ ЛИНИЮ.\n",
      clip[0], clip[1], clip[2], clip[3], Graphics.TOP | Graphics.LEFT, spriteSheet, -1, 2);

    // Show rules
    for (; ; ) {
      // Scroll rules
      boolean finished = Ui.updateScrollText(takeKeys());

      // Draw background
      graphics.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

      // Draw rules
      Ui.drawScrollText(graphics);
      // Unlike the menus, the whole background is redrawn every frame, and the loop ends when
      // updateScrollText reports that it is finished.
      flush();

      // Yield
      Ui.throttleFrame(50);

      // Check for input
      if (finished) break;
    }
  }

  private void showCredits(int[] clip) {
    // Pick up pressed keys
    int keys = takeKeys();

    // Draw background
    graphics.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    Ui.startCredits(midlet, "ORANGE LINES", clip[0], clip[1], clip[2], clip[3], Graphics.TOP | Graphics.LEFT, spriteSheet, -1, 3);

    // Show credits
    for (; ; ) {
      int keys_last = keys;
      Ui.drawCredits(graphics, false);
      flush();

      // Yield
      Ui.throttleFrame(50);

      // Check for input
      keys = takeKeys();
      // Same newly-pressed test as the high score screen. The credits need no cleanup call.
      if ((keys & DOWN_ACTION) > (keys_last & DOWN_ACTION)) break;
    }
  }

  private void startGame(boolean resume, int mode) {
    try {
      // The game draws into this canvas's back buffer and reads the shared options array and font.
      PauseMenuScreen game = new PauseMenuScreen(this, graphics, options, spriteSheet, mode);
      this.addCommand(menuCommand);

      try {
        if (resume) game.loadAutoSave();
        int result;

        do {
          // A result of -1 saves, releases the game and destroys the midlet without returning to
          // the menu. A result of 1 saves and leaves the loop. Any other result saves, then ends
          // with the game over screen when keepSave is 0, or else repeats while stage is below
          // retryLimit.
          result = game.playGame();
          if (result == -1) {
            game.saveAutoSave();
            game.release();
            destroyMidlet();
            return;
          }

          if (result == 1) {
            game.saveAutoSave();
            break;
          }

          game.saveAutoSave();
          if (game.keepSave == 0) {
            game.showGameOver();
            break;
          }

        } while (game.stage < retryLimit);

      } catch (Exception ex) {
        this.removeCommand(menuCommand);
        Ui.drawError(this, graphics, Ui.genericError, ex.toString());
      }

      // Each normal exit from the loop ends here, as does the inner exception path after its error
      // is drawn. The name-entry screen runs before the game is released.
      this.removeCommand(menuCommand);
      game.showEnterName();
      game.release();
    } catch (Exception ex) {
      Ui.drawError(this, graphics, Ui.genericError, ex.toString());
    }
  }
}
