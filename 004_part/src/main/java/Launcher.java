import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Elemento que exibe os widgets instalados em uma bandeja, com a miniview do
// widget selecionado e o widget fixo de anúncio no topo.
public final class Launcher extends NamedElement implements KeyHandler2, Runnable {

    // Modos de interação disponíveis.
    private static final int MODE_SELECT_WIDGET = 0; // Selecionando um widget na bandeja
    private static final int MODE_SELECT_BUTTON = 1; // Interagindo com um widget no topo

    // Chave usada para guardar o índice selecionado.
    private static final Value selectedIndexKey = new ScriptValue("plusmo.selectedIndex");

    // Objeto onde a seleção é guardada entre execuções.
    private Value savedSelection;
    private int selectedIndex;

    // Atributos de controle de estado.
    private boolean ready;               // Indica que a animação de entrada terminou e a entrada do usuário é aceita.
    private int mode = MODE_SELECT_WIDGET; // O modo interação.
    private long adRefreshDeadline;      // A data e hora para atualizar o widget fixo de anúncio.
    private long highlightDeadline;      // A data e hora para apresentar o widget fixo de anúncio em modo expandido.
    private WidgetEntry adWidget;       // O widget fixo de anúncio.
    private BrowserWindow minimizedView;    // O conteúdo da in-tray view do widget do topo.
    private BrowserWindow maximizedView; // O conteúdo da maximized view do widget do topo.
    private Image adBoxImage;       // A caixa de anúncio.
    private Image boxImage; // A caixa que deve conter o miniview, que se ajusta ao tamanho daquele.

    private boolean expanded;    // Informa se o ad box foi expandido.

    // Imagens usadas.
    private Image background;      // O papel de parede (abstrato).
    private Image darkenOverlay;   // Usado para escurecer o papel de parede quando necessário.
    private int backgroundInset;    // O recuo entre a tela e os widgets laterais.
    private int boxTop;             // Em que altura o box inicia
    private Image logo;            // A logo do produto.
    private Image actionButton;    // O botão de ação exibido quando o ad box está expandido.

    private FontSpec titleFont;

    // Tamanhos calculados.
    private int bottomBarHeight; // A altura da barra dos widgets.

    // Widgets exibidos na bandeja.
    private Vector widgets;

    // Controle da thread de animação.
    private boolean running;
    private boolean waiting;
    private Vector pendingScrolls;
    private Vector pendingAnimations;
    private Thread loopThread;

    // Miniview do widget selecionado, desenhada acima da bandeja.
    private Image overlayImage;

    // Imagens usadas. Os nomes são auto-explicativos.
    private Image miniviewBox;
    private Image miniviewOverlay;

    // A data e hora para carregar a miniview do widget selecionado.
    private long scrollDeadline;

    // A classe que carrega os ícones.
    private ImageLoader carousel;

    // Contém o status de carregamento de cada widget.
    private int loadProgress[];

    // Informa se o launcher está em modo de seleção automática de widgets.
    private boolean pickMode;

    // Data e hora em que o modo de seleção automática inicia.
    private long idleDeadline;
    // Índice selecionado antes de entrar no modo de seleção automática.
    private int pickedIndex;

    public Launcher(BrowserWindow document) {
        super(document);

        this.className = "Launcher";
        this.stringValue = "object:Launcher";
    }

    public final NamedElement newInstance(BrowserWindow document) {
        return new Launcher(document);
    }

    public final String getNodeName() {
        return "clsid:bffa21ef-eb95-4857-af71-0a18dab829d3";
    }

    public final boolean isReplaced() {
        return true;
    }

    public final void reset() {
        running = true;
        pendingScrolls = new Vector();
        pendingAnimations = new Vector();
        // A Thread can be started only once, so each reset creates a new one. It is started by the
        // "start" script call.
        loopThread = new Thread(this);
        carousel = new ImageLoader(this);
    }

    public final void dispose() {
        // running is cleared before the notify below, so the woken loop sees it and exits.
        running = false;
        loopThread = null;

        if (carousel != null) {
            carousel.stopLoading();
            carousel = null;
        }

        // Acorda a thread de animação para que ela termine.
        synchronized (this) {
            notify();
        }

        // In demo mode selectedIndex is the auto-rotated entry. The user's last choice is saved
        // instead.
        if (pickedIndex != selectedIndex && pickMode) {
            selectedIndex = pickedIndex;
        }

        // Mantém o valor da seleção para a próxima vez.
        if (savedSelection != null && savedSelection != ScriptValue.NULL && savedSelection != ScriptValue.UNDEFINED) {
            savedSelection.setAt(selectedIndexKey, new ScriptValue(this.selectedIndex));
        }
    }

    public final Value callNamed(BytecodeInterpreter iterpreter, String functionName, Value args) {
        ScriptValue arguments = (ScriptValue) ((ScriptValue) args).getProperty("arguments");
        if ("uninstall".equals(functionName)) {
            WidgetEntry e = (WidgetEntry) widgets.elementAt(selectedIndex);
            if (WidgetManager.getInstance().removeWidget(e.label)) {
                BackgroundPoller.getInstance().logDeletion(e.label);
            }

            // widgets still holds the removed entry until the refresh rebuilds the list, so size()
            // - 2 is the new last index. For example, removing index 4 of 5 selects 3.
            if (selectedIndex >= widgets.size() - 1 && widgets.size() > 1) {
                selectedIndex = widgets.size() - 2; // reseta o índice ao último item da seleção
            }

            AppController.instance.queueCommand("browser:refresh");

            return ScriptValue.UNDEFINED;
        } else if ("update".equals(functionName)) {
            WidgetEntry e = (WidgetEntry) widgets.elementAt(selectedIndex);
            WidgetManager.getInstance().updateWidget(e.label, (String) null);

            AppController.instance.queueCommand("browser:refresh");

            BackgroundPoller.getInstance().enqueue(e.label);

            return ScriptValue.UNDEFINED;
        } else if ("reset".equals(functionName)) {
            WidgetEntry e = (WidgetEntry) widgets.elementAt(selectedIndex);
            WidgetManager.getInstance().resetWidget(e.label);

            AppController.instance.queueCommand("browser:refresh");

            BackgroundPoller.getInstance().enqueue(e.label);

            return ScriptValue.UNDEFINED;
        } else if ("start".equals(functionName)) {
            this.savedSelection = arguments.getElement(0);

            Value v;
            if ((v = this.savedSelection.getMember(selectedIndexKey)) != ScriptValue.UNDEFINED) {
                this.selectedIndex = v.toInt();
                // A stored index past the end, for example after widgets were removed, is clamped
                // to the last widget.
                if (selectedIndex >= widgets.size()) {
                    this.selectedIndex = widgets.size() - 1;
                }

            } else if (this.savedSelection != null && this.savedSelection != ScriptValue.NULL && this.savedSelection != ScriptValue.UNDEFINED) {
                // With no stored index, the selection object is seeded with 0.
                this.savedSelection.setAt(selectedIndexKey, new ScriptValue(0L));
            }

            // Só inicia a thread de controle após a tela inicial ter sido
            // disparada.
            this.loopThread.start();

            // Inicia a thread que carrega as imagens dos widgets.
            carousel.start();

            // Desabilita a renderização do documento.
            document.disableRendering();

            return ScriptValue.UNDEFINED;
        } else if ("getSelectedWidgetName".equals(functionName)) {
            WidgetEntry e = (WidgetEntry) widgets.elementAt(selectedIndex);
            return e.widget.getProperty("widget.info.name");
        } else if ("setSelectedWidget".equals(functionName)) {
            // Verifica se o index do argumento está no intervalo permitido.
            int n;
            // Out-of-range indices are ignored silently.
            if ((n = arguments.getElement(0).toInt()) >= 0 && n < widgets.size()) {
                scrollTo(n);
            }
            return ScriptValue.UNDEFINED;
        }
        return super.callNamed(iterpreter, functionName, args);
    }

    /**
     * This only postpones demo mode; the action itself happens on release.
     */
    public final boolean keyPress(int keyCode, int gameAction) {
        // Adia a entrada no modo de seleção automática.
        idleDeadline = System.currentTimeMillis() + 30000L;

        return true;
    }

    /**
     * Pointer-dispatched keys follow the same path as released keys.
     */
    public final boolean dispatchPointer(int keyCode, int gameAction) {
        return keyRelease(keyCode, gameAction);
    }

    public final synchronized boolean keyRelease(int keyCode, int gameAction) {
        switch (mode) {
            case MODE_SELECT_WIDGET:
                return handleKey(keyCode, gameAction);
            case MODE_SELECT_BUTTON:
                return handleAction(gameAction);
        }

        return true;
    }

    private synchronized boolean handleKey(int keyCode, int gameAction) {
        // In demo mode the first key only leaves demo mode and restores the user's selection. The
        // key has no other effect.
        if (pickMode) {
            synchronized (this) {
                // Sai do modo da seleção automática e renderiza o ícone a partir de agora.
                pickMode = false;
                selectedIndex = pickedIndex;
                carousel.requestLoad(selectedIndex);
            }

            // Anima a volta ao modo normal.
            MenuAnimation a = new MenuAnimation(this, 1);
            a.start(System.currentTimeMillis());
            playAnimation(a);

            WidgetEntry e = (WidgetEntry) widgets.elementAt(selectedIndex);
            // The selected icon is moved 7 px up from its current vertical centre.
            e.index -= 7;
            return true;
        }

        if (!ready) {
            return true;
        }
        switch (gameAction) {
            case 5:
                // Inicia o widget selecionado.
                {
                    WidgetEntry e = (WidgetEntry) widgets.elementAt(selectedIndex);
                    AppController.instance.queueCommand("startwidget:" + e.label);
                }
                break;

            case 3:

                if (selectedIndex > 0) {
                    scrollTo(selectedIndex - 1);
                }
                break;

            case 4:

                if (selectedIndex < widgets.size() - 1) {
                    scrollTo(selectedIndex + 1);
                }
                break;

            case 1:
                if (adWidget != null) {
                    // Coloca a caixa de anúncio em foco.
                    mode = MODE_SELECT_BUTTON;

                    // Aguarda para exibir a tela expandida.
                    highlightDeadline = System.currentTimeMillis() + 500L;

                    // A transferência de entradas só deve ser processada pelo elemento Launcher.
                    BrowserCanvas.getInstance().setKeyMapping(false);
                    synchronized (this) {
                        notify();
                    }
                }
                break;

            default:
                // Atalhos numéricos (1 a 9) giram o carrossel até o widget correspondente.
                int newIndex = keyCode - Canvas.KEY_NUM1;
                // KEY_NUM1 selects index 0, so KEY_NUM3 selects index 2. Keys beyond the list size
                // and the current selection are ignored.
                if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9
                        && newIndex != selectedIndex && newIndex < widgets.size()) {
                    scrollTo(newIndex);
                }
                break;
        }

        return true;
    }

    private synchronized boolean handleAction(int gameAction) {
        switch (gameAction) {
            case 2:
                // Retorna ao modo de navegação.
                exitExpandedMode();
                break;
            case 5:
                // Retorna ao modo de navegação e executa a ação do botão.
                exitExpandedMode();

                // Leaving expanded mode first restores the canvas key mapping before the view's
                // left soft key action runs.
                maximizedView.pressLeftSoftKey();
                break;

        }

        return true;
    }

    public final boolean mouseMove(int x, int y) {
        return super.mouseMove(x, y);
    }

    public final boolean mouseDown(int x, int y) {
        boolean result = super.mouseDown(x, y);

        // Adia a entrada no modo de seleção automática.
        idleDeadline = System.currentTimeMillis() + 30000L;
        return result;
    }

    public final boolean mouseUp(int x, int y) {
        if (!super.dragging) {
            // Se estiver em modo de seleção automática, interrompe-o e seleciona o último elemento selecionado.
            if (pickMode) {
                synchronized (this) {
                    // Sai do modo da seleção automática e renderiza o ícone a partir de agora.
                    pickMode = false;
                    selectedIndex = pickedIndex;
                    carousel.requestLoad(selectedIndex);
                }

                // Anima a volta ao modo normal.
                MenuAnimation a = new MenuAnimation(this, 1);
                a.start(System.currentTimeMillis());
                playAnimation(a);

                WidgetEntry e = (WidgetEntry) widgets.elementAt(selectedIndex);
                e.index -= 7;
                return super.mouseUp(x, y);
            }

            // Observa se o evento do cursor ocorreu em um dos widgets na bandeja.
            int pickedIndex = -1;
            if (ready && !pickMode) {
                for (int i = 0; i < widgets.size(); i++) {
                    WidgetEntry e = (WidgetEntry) widgets.elementAt(i);
                    // flags and index hold the icon's centre x and y, as drawn in paint2. A tap
                    // hits the icon's full bounding box.
                    int l = e.flags - e.icon.getWidth() / 2;
                    int r = l + e.icon.getWidth();
                    int t = e.index - e.icon.getHeight() / 2;
                    int b = t + e.icon.getHeight();
                    if (x >= l && x < r && y >= t && y < b) {
                        pickedIndex = i;
                        break;
                    }
                }
            }

            if (pickedIndex >= 0) {
                selectedIndex = pickedIndex;
                WidgetEntry e = (WidgetEntry) widgets.elementAt(selectedIndex);
                AppController.instance.queueCommand("startwidget:" + e.label);
            }
        } else {
            // A drag counts only beyond 10 px. Dragging right selects the previous widget, and
            // dragging left selects the next one. For example, press at 100 and release at 115
            // goes back one.
            if (x > pressX + 10) {
                if (selectedIndex > 0) {
                    scrollTo(selectedIndex - 1);
                }
            } else if (x < pressX - 10) {
                if (selectedIndex < widgets.size() - 1) {
                    scrollTo(selectedIndex + 1);
                }
            }
        }

        return super.mouseUp(x, y);
    }

    public final void render(ContainerElement parent) {
        if (!parent.isLineEmpty()) {
            parent.flushLine(0);
        }
        if (width < 0) {
            // A negative size is a percentage. For example, -50 with 240 px remaining gives 120.
            width = parent.getRemainingWidth() * -width / 100;
        } else if (width == 0) {
            width = parent.getRemainingWidth();
        }
        if (height < 0) {
            height = document.innerHeight * -height / 100;
        } else if (height == 0) {
            height = document.innerHeight;
        }
        left = parent.getAbsoluteX();
        top = parent.getAbsoluteY();
        parent.addChild(this);
        parent.advanceLine(width, height);
        parent.flushLine(height);

        try {
            background = Image.createImage("/res/launcherbg.jpg");
            darkenOverlay = Image.createImage("/res/darken.png");

            // The tray is inset by 7% of the width, for example 16 px at width 240.
            backgroundInset = width * 7 / 100;

            try {
                // The logo is optional. A missing file leaves it null without skipping the images
                // that follow.
                logo = Image.createImage("/res/bg_logo.png");
            } catch (Exception e) {
            }
            
            this.bottomBarHeight = 68;

            adBoxImage = Image.createImage("/res/ad_tt_box.png");
            miniviewBox = Image.createImage("/res/miniview_tt_box.png");
            miniviewOverlay = Image.createImage("/res/miniview_tt_overlay.png");

            actionButton = Image.createImage("/res/action_button.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
     
        this.titleFont = new FontSpec();
        this.titleFont.setSize(Strings.getInt("scheme.menu_font_size"));
        this.titleFont.setDecoration (Font.STYLE_BOLD);
      
        // The widget list is built only once. Later renders keep the same entries and their
        // positions.
        if (widgets == null) {
            // Obtém a lista de widgets instalados.
            ScriptValue wm = WidgetManager.getInstance();
            widgets = new Vector();

            // Carrega a lista de objetos especiais contendo informações
            // dos widgets abaixo.
            int n = wm.count();
            for (int i = 0; i < n; i++) {
                WidgetInfo widget = (WidgetInfo) wm.getElement(i);
                WidgetEntry we = new WidgetEntry();

                we.widget = widget;
                we.label = widget.getProperty("widget.info.id").toString();
                we.key = widget.getSetting("widget.dynamicIcon", widget.getProperty("widget.info.icon").toString());

                // The ad widget is kept apart and never appears in the tray.
                if (we.label.equals("com.plusmo.sys.ad")) {
                    this.adWidget = we;
                } else {
                    byte[] b = null;

                    // A blank key or the string "undefined" counts as no icon, and the default
                    // icon is used.
                    if (we.key != null && (we.key.trim().length() == 0 || "undefined".equals(we.key))) {
                        we.key = null;
                    }
                    if (we.key == null || (b = widget.readFile(we.key)) == null) {
                        we.key = "res:///res/icon.png";
                        try {
                            b = ResourceFetcher.fetchBlocking(we.key, null, null, false, false, true).data;
                        } catch (Exception e) {
                        }
                    }

                    we.icon = Image.createImage(b, 0, b.length);
                    widgets.addElement(we);
                }
            }

            loadProgress = new int[widgets.size()];
            for (int i = 0, j = widgets.size(); i < j; i++) {
                WidgetEntry e = (WidgetEntry) widgets.elementAt(i);
                WidgetInfo w = e.widget;
                // Widgets whose miniview is already cached start with a full progress bar.
                loadProgress[i] = (w.miniView != null) ? 100 : 0;
            }

            // Cria as visualizações do widget fixo de anúncio.
            if (adWidget != null) {
                // boxTop is set only when there is an ad widget. Otherwise the top strip has zero
                // height.
                this.boxTop = 46;
                loadWidgetViews(adWidget.widget);

                // Programa a data e hora para atualização automática do widget de anúncio.
                adRefreshDeadline = System.currentTimeMillis() + 30000L;
            }

            // Gera a miniview do widget na posição 0 imediatamente.
            if (widgets.size() > 0) {
                // The first widget's miniview is built synchronously so it is ready at first
                // paint.
                getWidgetIcon(0);
            }
        }
    }

    /**
     * Resizes a frame image by keeping its four quadrant corners and repeating the centre row and
     * column across the added space.
     */
    private static Image stretchImage(Image image, int width, int height) {
        // Cria uma matriz das cores ARGB da imagem original.
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        // Escala argb para o tamanho exato da nova imagem.
        int argbn[] = new int[width * height];
        int ci1 = 0;
        // Example: a 10x10 source stretched to 30 wide. Columns 0..4 are copied, 5..24 repeat
        // column 5, and 25..29 map back to columns 5..9.
        int width1 = image.getWidth() / 2, height1 = image.getHeight() / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (y < height1) {
                    if (x < width1) {
                        argbn[ci1] = argb[y * image.getWidth() + x];
                    } else if (x < width - width1) {
                        argbn[ci1] = argb[y * image.getWidth() + width1];
                    } else {
                        argbn[ci1] = argb[y * image.getWidth() + (x - (width - 1) + (image.getWidth() - 1))];
                    }
                } else if (y < height - height1) {
                    if (x < width1) {
                        argbn[ci1] = argb[height1 * image.getWidth() + x];
                    } else if (x < width - width1) {
                        argbn[ci1] = argb[height1 * image.getWidth() + width1];
                    } else {
                        argbn[ci1] = argb[height1 * image.getWidth() + (x - (width - 1) + (image.getWidth() - 1))];
                    }
                } else {
                    int iy = y - (height - 1) + (image.getHeight() - 1);

                    if (x < width1) {
                        argbn[ci1] = argb[iy * image.getWidth() + x];
                    } else if (x < width - width1) {
                        argbn[ci1] = argb[iy * image.getWidth() + width1];
                    } else {
                        argbn[ci1] = argb[iy * image.getWidth() + (x - (width - 1) + (image.getWidth() - 1))];
                    }
                }

                ci1++;
            }
        }

        return Image.createRGBImage(argbn, width, height, true);
    }

    /**
     * Returns hue 0..359 degrees in bits 16..24, saturation 0..100 in bits 8..15 and brightness
     * 0..100 in bits 0..7. For example, pure red gives hue 0, S 100 and V 100; pure green gives
     * hue 120.
     */
    private int rgbToHsv(int r, int g, int b) {
        int minVal = Math.min(Math.min(r, g), b);
        int maxVal = Math.max(Math.max(r, g), b);

        int hue = 0;
        if (maxVal == minVal) {
            hue = 0;
        } else if (maxVal == r) {
            hue = divideRounded(60 * (g - b), maxVal - minVal);

            // A red-dominant colour with more blue than green yields a negative hue, which is
            // wrapped into 300..359.
            if (hue < 0) {
                hue += 360;
            }
        } else if (maxVal == g) {
            hue = 120 + divideRounded(60 * (b - r), maxVal - minVal);
        } else {
            hue = 240 + divideRounded(60 * (r - g), maxVal - minVal);
        }

        int saturation = maxVal == 0 ? 0 : divideRounded(100 * (maxVal - minVal), maxVal);
        int brightness = maxVal * 100 / 255;

        // 9 bits | 8 bits | 8 bits from MSB to LSB.
        return hue << 16 | saturation << 8 | brightness;
    }

    /**
     * Rounds half away from zero, whereas Java's / truncates toward zero. For example, 7/2 gives 4
     * and -7/2 gives -4. The callers never pass a zero divisor, because equal min and max values
     * and a zero max are handled before the call.
     */
    private static int divideRounded(int dividend, int divisor) {
        int rounder = divisor / 2;
        if (dividend < 0 && rounder > 0) {
            rounder = -rounder;
        } else if (dividend > 0 && rounder < 0) {
            rounder = -rounder;
        }

        return (dividend + rounder) / divisor;
    }

    public final void paint2(Graphics g, int left, int top) {
        left += this.left;
        top += this.top;

        // Pinta o papel de parede.
        if (background == null) {
            g.setColor(0);
            g.fillRect(left, top, width, height);
        } else {
            for (int x = left; x < left + width; x += background.getWidth()) {
                g.drawImage(background, x, top, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Pinta a logo do produto no papel de parede.
        if (logo != null) {
            g.drawImage(logo, left + width / 2, top + height / 2, Graphics.VCENTER | Graphics.HCENTER);
        }

        // Until the "start" call starts the thread, only the wallpaper and logo are drawn.
        if (!loopThread.isAlive()) {
            return;
        }

        // Pinta a miniview do widget selecionado ou a barra de progresso.
        if (overlayImage != null) {
            int x = left + width / 2;
            int y = top + height - bottomBarHeight;
            g.drawImage(overlayImage, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (loadProgress[selectedIndex] < 100) {
            int p = 100;
            int x = left + (width -p) / 2;
            int y = top + (height - bottomBarHeight - 10) / 2;
            // The bar is 100x10 with a 2 px margin, so the fill goes up to 96 px. For example, 66%
            // draws 63 px.
            int pincr = 96 * (loadProgress[selectedIndex]) / 100;

            g.setColor(0xffffff);
            g.drawRect(x, y, p - 1, 10 - 1);
            g.fillRect(x + 2, y + 2, pincr, 10 - 4);
        }

        // Pinta o ícones.
        if (!pickMode) {
            // The list is painted backwards so that icons with lower indices end up on top where
            // they overlap.
            for (int i = widgets.size() - 1; i >= 0; i--) {
                WidgetEntry e = (WidgetEntry) widgets.elementAt(i);
                g.drawImage(e.icon, left + e.flags, top + e.index, Graphics.VCENTER | Graphics.HCENTER);
            }
        } else {
            WidgetEntry e = (WidgetEntry) widgets.elementAt(selectedIndex);
            g.drawImage(e.icon, left + width / 2, top + height - bottomBarHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        }

        String softLeft;

        ContainerElement minimizedElement;
        ContainerElement maximizedElement;

        // A extração dos dados deve ser thread-safe.
        Image boxImage;
        // Another thread replaces these views in loadWidgetViews, so they are read together under
        // the lock and then painted from the local copies.
        synchronized (this) {
            minimizedElement = minimizedView != null ? minimizedView.document2 : null;
            maximizedElement = maximizedView != null ? maximizedView.document2 : null;
            softLeft = maximizedView != null ? maximizedView.softKeyLeftLabel : null;
            boxImage = this.boxImage;
        }

        // Pinta a caixa de anúncio (somente quando expandida).
        if (expanded && boxImage != null) {
            if (darkenOverlay != null) {
                for (int y = 0; y < height; y += darkenOverlay.getHeight()) {
                    for (int x = 0; x < width; x += darkenOverlay.getWidth()) {
                        g.drawImage(darkenOverlay, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            // Pinta a moldura do miniview
            int x = 13, y = 0 + this.boxTop;
            // The frame is drawn at the fixed position that loadWidgetViews sized the maximized
            // view for. The content below is offset 2 px right and 11 px down inside it.
            g.drawImage(boxImage, x, y, Graphics.TOP | Graphics.LEFT);

            // Pinta o conteúdo do miniview.
            if (maximizedElement != null) {
                int oldClipX = g.getClipX();
                int oldClipY = g.getClipY();
                int oldClipWidth = g.getClipWidth();
                int oldClipHeight = g.getClipHeight();
                g.setClip(x, y, boxImage.getWidth(), boxImage.getHeight());
                maximizedElement.paint2(g, x + 2, y + 2 + 9);
                g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            }
        }

        // Pinta a miniview normalmente.
        if (minimizedElement != null) {
            // Limita o desenho à área do topo.
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();
            g.setClip(0, 0, width, this.boxTop);
            minimizedElement.paint2(g, 0, 0);
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

            if (mode == MODE_SELECT_BUTTON && !expanded) {
                // Realça o foco com bordas cinza.
                g.setColor(0xcccccc);
                g.drawRect(0, 0, width - 1, boxTop - 1);
            }
        }

        if (expanded && softLeft != null) {
            // Pinta o botão de ação.
            if (this.actionButton != null) {
                g.drawImage(this.actionButton, width / 2, height, Graphics.BOTTOM | Graphics.HCENTER);
            }

            // Pinta o label sobre o botão de ação.
            int x = (width - titleFont.stringWidth(softLeft)) / 2;
            int y = height - titleFont.getHeight() - 2;
            g.setColor(0x000000);
            titleFont.drawString(g, softLeft, x, y);
        }
    }

    public final void run() {
        // Anima a entrada do menu na tela.
        MenuAnimation a = new MenuAnimation(this, 1);
        a.start(System.currentTimeMillis());
        playAnimation(a);
        // Input is ignored until the entry animation has finished, because handleKey and mouseUp
        // check ready.
        ready = true;

        // Descida livre, todos ao mesmo tempo.
        for (int i = 0; i < widgets.size(); i++) {
            MenuAnimation ga = new MenuAnimation(this, 5);
            ga.startTime = System.currentTimeMillis();
            ga.index = i;
            ga.shiftedDown = 0;
            ga.pending = 0;
            ga.shiftedUp = 0;

            synchronized (pendingAnimations) {
                pendingAnimations.addElement(ga);
            }
        }

        // The miniview of the initially selected widget is loaded 125 ms after the loop starts.
        scrollDeadline = System.currentTimeMillis() + 125L;
        idleDeadline = System.currentTimeMillis() + 30000L;

        while (running) {
            // Avança as animações pendentes, exceto no modo de seleção automática.
            if (!pickMode) {
                tickAnimations(pendingScrolls);
                tickAnimations(pendingAnimations);
            }

            // Atualiza o widget fixo de anúncio na hora certa.
            if (adWidget != null && System.currentTimeMillis() > adRefreshDeadline && mode != MODE_SELECT_BUTTON) {
                // The ad is not refreshed while it has focus, so its content does not change under
                // the user.
                carousel.requestRefresh();

                // Agenda a próxima atualização.
                adRefreshDeadline = System.currentTimeMillis() + 30000L;
            }

            // Expande o widget fixo.
            if (adWidget != null && highlightDeadline > 0 && System.currentTimeMillis() > highlightDeadline) {
                // The ad box expands only after the 500 ms set when it gains focus.
                // exitExpandedMode clears the deadline if focus leaves first.
                expanded = true;
                highlightDeadline = 0L;
            }

            // Sempre renderiza, pois animações podem ter alterado a tela.
            BrowserCanvas.getInstance().repaint();

            // Decide se é hora de carregar a miniview do widget selecionado.
            if (scrollDeadline != 0 && System.currentTimeMillis() > scrollDeadline) {
                scrollDeadline = 0L;
                carousel.requestLoad(selectedIndex);
            }

            // Decide se é hora de entrar no modo demo.
            if (System.currentTimeMillis() >= idleDeadline && mode != MODE_SELECT_BUTTON) {
                // The first idle timeout enters demo mode and hides the tray. From then on, every
                // 5 s the selection advances cyclically and its miniview is reloaded.
                if (!pickMode) {
                    // Entra no modo demo, selecionando os widgets automaticamente.
                    pickedIndex = this.selectedIndex;
                    pickMode = true;

                    // Esconde a bandeja.
                    MenuAnimation h = new MenuAnimation(this, 2);
                    h.start(System.currentTimeMillis());
                    playAnimation(h);
                }

                synchronized (this) {
                    if (pickMode) {
                        selectedIndex = (selectedIndex + 1) % widgets.size();
                        carousel.clearImage();
                        carousel.requestLoad(selectedIndex);

                        idleDeadline = System.currentTimeMillis() + 5000L;
                    }
                }
            }

            // Aguarda por algum tempo entre cada frame.
            try {
                synchronized (this) {
                    // The wait ends at the nearest pending deadline, or at most after a minute. A
                    // deadline already passed gives a non-positive value and the loop runs again
                    // without waiting. notify() from the input and load paths ends the wait early.
                    long sleep = 1000L * 60L; // Dorme no máximo por um tempo.

                    if (adRefreshDeadline != 0L && mode != MODE_SELECT_BUTTON) {
                        sleep = Math.min(sleep, adRefreshDeadline - System.currentTimeMillis());
                    }
                    if (highlightDeadline != 0L) {
                        sleep = Math.min(sleep, highlightDeadline - System.currentTimeMillis());
                    }
                    if (idleDeadline != 0L && mode != MODE_SELECT_BUTTON) {
                        sleep = Math.min(sleep, idleDeadline - System.currentTimeMillis());
                    }
                    if (scrollDeadline != 0L) {
                        sleep = Math.min(sleep, scrollDeadline - System.currentTimeMillis());
                    }
                    // While a scroll animation is running, frames are advanced every 40 ms.
                    if (!pendingScrolls.isEmpty()) {
                        sleep = Math.min(sleep, 40L);
                    }

                    synchronized (this) {
                        if (sleep > 0) {
                            waiting = true;
                            wait(sleep);
                            waiting = false;
                        }
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    public final void onPageLoaded(BrowserWindow document) {
    }

    public final void onPageDone(BrowserWindow node) {
        // Renderiza a visualização quando liberada e acorda a thread de animação.
        if (!node.renderEnabled) {
            return;
        }
        
        node.renderIfEnabled();
        
        synchronized (this) {
            notify();
        }
    }

    private void loadWidgetViews(WidgetInfo widget) {
        Image adImage = null;
        BrowserWindow minimized = null;
        try {
            String url = "widget://" + widget.getProperty("widget.info.id") + "/" + widget.getProperty("widget.minimized.url");
            ByteDataInput data = ResourceFetcher.fetchBlocking(url, null, null, false, false, false);
            minimized = new BrowserWindow(width, boxTop, widget);
            minimized.loadListener = this;
            minimized.loadResponse(url, data, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        BrowserWindow maximized = null;
        try {
            String url = "widget://" + widget.getProperty("widget.info.id") + "/" + widget.getProperty("widget.maximized.url");
            ByteDataInput data = ResourceFetcher.fetchBlocking(url, null, null, false, false, false);
            // The maximized view leaves 22 px at the bottom and 13 px for the frame. For example,
            // height 320 and boxTop 46 leave 239 px of content.
            int maxHeight = height - 22 - boxTop - 11 - 2;
            // The maximized view is 30 px narrower than the screen. The frame adds 2 px on each
            // side and is drawn at x = 13, so it is centred with 13 px margins. For example, width
            // 240 gives 210 px of content in a 214 px box.
            maximized = new BrowserWindow(width - 26 - 2 - 2, maxHeight, widget);
            maximized.loadListener = this;
            maximized.loadResponse(url, data, null);

            // Ajusta a caixa ao tamanho do conteúdo maximizado.
            int width2 = maximized.document2.width + 2 + 2;
            // The frame is 4 px wider than the content and 13 px taller (9 + 2 above, 2 below).
            // These are the same offsets paint2 uses when drawing the content inside it.
            int height2 = Math.min(maxHeight, maximized.document2.getOffsetHeight()) + 11 + 2;
            adImage = stretchImage(adBoxImage, width2, height2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Both views are loaded outside the lock because fetching blocks. The three fields are
        // swapped together under the same lock paint2 uses to read them. The views they replace
        // are destroyed.
        synchronized (this) {
            if (minimizedView != null) {
                minimizedView.destroy();
            }
            minimizedView = minimized;

            if (maximizedView != null) {
                maximizedView.destroy();
            }
            maximizedView = maximized;

            boxImage = adImage;
        }
    }

    private void playAnimation(MenuAnimation a) {
        // This blocks the calling thread, repainting every 40 ms until the animation reports
        // completion or dispose() stops the loop.
        while (running && a.step(System.currentTimeMillis())) {
            BrowserCanvas.getInstance().repaint();

            try {
                synchronized (this) {
                    wait(40);
                }
            } catch (InterruptedException ie) {
            }
        }

        BrowserCanvas.getInstance().repaint();
    }

    private static void tickAnimations(Vector animations) {
        // The list is walked backwards so that removing a finished animation does not skip the
        // next one. Only the removal is locked against scrollTo adding entries.
        for (int j = animations.size() - 1; j >= 0; j--) {
            MenuAnimation a = (MenuAnimation) animations.elementAt(j);

            if (!a.step(System.currentTimeMillis())) {
                synchronized (animations) {
                    animations.removeElementAt(j);
                }
            }
        }
    }

    private void scrollTo(int index) {
        MenuAnimation a = new MenuAnimation(this, 4);
        a.startTime = System.currentTimeMillis();

        // The sign of velocity carries the direction of the scroll. Moving from index 2 to 5 gives
        // -3, and moving from 5 to 2 gives 3. It has to be taken before selectedIndex is
        // overwritten below.
        int movement = selectedIndex - index;
        a.velocity = movement;
        a.travel = 0;

        synchronized (pendingScrolls) {
            pendingScrolls.addElement(a);
        }

        // Caso a thread de animação esteja aguardando, avança as animações.
        if (waiting) {
            tickAnimations(pendingAnimations);
        }

        selectedIndex = index;
        // Each call pushes scrollDeadline 125 ms ahead. A burst of scrolls therefore loads the
        // miniview only once, for the final index, after the input stops.
        carousel.clearImage();
        // Agenda a execução da troca do ícone fora da thread de UI.
        scrollDeadline = System.currentTimeMillis() + 125L;

        synchronized (this) {
            notify();
        }
    }

    private void exitExpandedMode() {

        // Volta para o modo de interação normal com os widgets.
        mode = MODE_SELECT_WIDGET;

        // Restaura o mapeamento de teclas do canvas.
        BrowserCanvas.getInstance().setKeyMapping(true);

        synchronized (this) {
            // Clearing highlightDeadline stops a pending expansion from firing after focus has
            // left the ad.
            highlightDeadline = 0L;
            expanded = false;
            notify();
        }

    }

    private Image getWidgetIcon(int index) {
        WidgetEntry e = (WidgetEntry) widgets.elementAt(index);
        WidgetInfo w = e.widget;

        Image result;

        // The miniview is built once per widget and cached in w.miniView. Later calls only return
        // it.
        if ((result = w.miniView) == null) {
            // Cria inicialmente um painel minimizado para
            // calcular o tamanho exato da tela a atribuir ao
            // container da miniview.
            int maxWidth = width - 2 * (backgroundInset + 7);
            BrowserWindow windowInfo = createWidgetView(index, maxWidth, false);

            // Quando o widget não possui versão minimizada,
            // usa um resumo com ícone, nome e descrição.
            if (windowInfo == null || windowInfo.document2.getOffsetHeight() == 0) {
                if (windowInfo != null) {
                    windowInfo.destroy();
                }
                windowInfo = createWidgetView(index, maxWidth, true);
            }

            ContainerElement miniviewDocument = windowInfo.document2;

            try {
                int w2 = width - 2 * backgroundInset;
                // The box is 18 px taller above the content and 23 px below it, capped so it fits
                // between the top strip and the icon bar.
                int h2 = Math.min(18 + miniviewDocument.getOffsetHeight() + 23,
                        height - boxTop - bottomBarHeight);

                // Imagem original
                Image src = miniviewBox;

                Image miniviewInfo = src;
                int targetWidth = w2;
                int targetHeight = h2;
                int[] img = new int[miniviewInfo.getWidth()
                        * miniviewInfo.getHeight()];
                miniviewInfo.getRGB(img, 0, miniviewInfo.getWidth(), 0, 0,
                        miniviewInfo.getWidth(), miniviewInfo.getHeight());
                int inWidth = miniviewInfo.getWidth();
                int inHeight = miniviewInfo.getHeight();

                int outImg[] = new int[targetWidth * targetHeight];

                int ci1 = 0;

                // This is a three-slice horizontal stretch. The left and right thirds of the
                // source are kept, the middle third is copied once at the centre, and the gaps on
                // both sides repeat one edge column. Rows use the same two-half split as
                // stretchImage.
                int width1 = inWidth / 3, height1 = inHeight / 2;
                // width2 and width3 centre the middle slice. With a source 30 wide and a target
                // 200 wide: 0..9 come from the left, 10..94 repeat column 10, 95..104 copy columns
                // 10..19, 105..189 repeat column 19, and 190..199 copy columns 20..29.
                int width2 = (targetWidth - width1) / 2, width3 = (targetWidth + width1) / 2;

                for (int y = 0; y < targetHeight; y++) {
                    for (int x = 0; x < targetWidth; x++) {
                        if (y < height1) {
                            if (x < width1) {
                                outImg[ci1] = img[y * inWidth + x];
                            } else if (x < width2) {
                                outImg[ci1] = img[y * inWidth + width1];
                            } else if (x < width3) {
                                outImg[ci1] = img[y * inWidth + (x - width2 + width1)];
                            } else if (x < targetWidth - width1) {
                                outImg[ci1] = img[y * inWidth + (inWidth - 1) - width1];
                            } else {
                                outImg[ci1] = img[y * inWidth + (x - (targetWidth - 1) + (inWidth - 1))];
                            }
                        } else if (y < targetHeight - height1) {
                            if (x < width1) {
                                outImg[ci1] = img[height1 * inWidth + x];
                            } else if (x < width2) {
                                outImg[ci1] = img[height1 * inWidth + width1];
                            } else if (x < width3) {
                                outImg[ci1] = img[height1 * inWidth + (x - width2 + width1)];
                            } else if (x < targetWidth - width1) {
                                outImg[ci1] = img[height1 * inWidth + (inWidth - 1) - width1];
                            } else {
                                outImg[ci1] = img[height1 * inWidth + (x - (targetWidth - 1) + (inWidth - 1))];
                            }
                        } else {
                            int iy = y - (targetHeight - 1) + (inHeight - 1);
                            if (x < width1) {
                                outImg[ci1] = img[iy * inWidth + x];
                            } else if (x < width2) {
                                outImg[ci1] = img[iy * inWidth + width1];
                            } else if (x < width3) {
                                outImg[ci1] = img[iy * inWidth + (x - width2 + width1)];
                            } else if (x < targetWidth - width1) {
                                outImg[ci1] = img[iy * inWidth + (inWidth - 1) - width1];
                            } else {
                                outImg[ci1] = img[iy * inWidth + (x - (targetWidth - 1) + (inWidth - 1))];
                            }
                        }

                        ci1++;
                    }
                }

                src = Image.createRGBImage(outImg, targetWidth, targetHeight, true);

                Image overlay = miniviewOverlay;

                // Recolore os pixels da caixa cuja tonalidade está a até
                // [colorTolerance] graus de [base] (verde), aplicando o
                // deslocamento de tonalidade, a saturação, o brilho e a
                // transparência da miniviewOverlay.
                int base = 120;
                int colorTolerance = 30;

                Image baseImg = src;
                Image overlayImg = overlay;

                int basePixels[] = new int[baseImg.getWidth() * baseImg.getHeight()];
                baseImg.getRGB(basePixels, 0, baseImg.getWidth(), 0, 0, baseImg.getWidth(), baseImg.getHeight());

                int overlayPixels[] = new int[overlayImg.getWidth() * overlayImg.getHeight()];
                overlayImg.getRGB(overlayPixels, 0, overlayImg.getWidth(), 0, 0, overlayImg.getWidth(), overlayImg.getHeight());

                int i = 0;
                for (int y = 0; y < baseImg.getHeight(); y++) {
                    for (int x = 0; x < baseImg.getWidth(); x++) {
                        int basePixel = basePixels[i];
                        int baseA = basePixel >>> 24;

                        // Hue, saturation and brightness are unpacked with the same 9/8/8-bit
                        // layout that rgbToHsv packs.
                        int baseHSV = rgbToHsv((basePixel >> 16) & 0xff, (basePixel >> 8) & 0xff, basePixel & 0xff);
                        int baseH = (baseHSV >> 16) & 511;
                        int baseS = (baseHSV >> 8) & 0xff;
                        int baseV = baseHSV & 0xff;

                        // The overlay is tiled by modulo, so it may be smaller than the box. Its
                        // pixel (x mod w, y mod h) supplies the target colour.
                        int overlayPixel = overlayPixels[(y % overlayImg.getHeight()) * overlayImg.getWidth() + (x % overlayImg.getWidth())];
                        int overlayA = overlayPixel >>> 24;

                        int overlayHSV = rgbToHsv((overlayPixel >> 16) & 0xff, (overlayPixel >> 8) & 0xff, overlayPixel & 0xff);
                        int overlayH = (overlayHSV >> 16) & 511;
                        int overlayS = (overlayHSV >> 8) & 0xff;
                        int overlayV = overlayHSV & 0xff;

                        // Only pixels whose hue is within colorTolerance of base (90 to 150
                        // degrees) are recoloured. Every other pixel of the stretched box keeps
                        // its own colour and alpha.
                        if (base - colorTolerance <= baseH && baseH <= base + colorTolerance
                                || (base - colorTolerance < 0 && base - colorTolerance + 360 <= baseH)
                                || (base + colorTolerance > 360 && baseH <= base + colorTolerance - 360)) {

                            // Rotating by dH moves the centre of the green band onto the overlay's
                            // hue. A pixel 10 degrees off green stays 10 degrees off the new hue.
                            int dH = overlayH - base;

                            // Alpha, saturation and brightness are multiplied, so the overlay can
                            // only weaken them. For example, alpha 255 with overlay alpha 128
                            // gives 128, and S 80 with overlay S 50 gives 40.
                            int pixelA = baseA * overlayA / 255;
                            int pixelS = baseS * overlayS / 100;
                            int pixelV = baseV * overlayV / 100;

                            // hDest can exceed 359 (up to 150 + 239). The h_i %= 6 below folds
                            // that back. For example, 389 gives h_i 6 → 0 and f 29, the same as 29
                            // degrees.
                            int hDest = baseH + dH;
                            while (hDest < 0) {
                                hDest += 360;
                            }

                            // Converta os três valores (H, S, V) em ARGB.
                            int s = pixelS;
                            int v = pixelV;
                            int h = hDest;

                            int h_i = h / 60;
                            int f = h % 60;
                            // p, q and t are the usual HSV sextant values, scaled to 0..255 in
                            // integers. For v 100, s 100, f 30: q = 100*3000*255 / 600000 = 127.5,
                            // rounded to 128. The largest product, 100*6000*255, still fits in an
                            // int.
                            int p = divideRounded(v * (100 - s) * 255, 100 * 100);
                            int q = divideRounded(v * (6000 - f * s) * 255, 100 * 6000);
                            int t = divideRounded(v * (6000 - (60 - f) * s) * 255, 100 * 6000);

                            h_i %= 6;

                            int r, g, b;
                            switch (h_i) {
                                case 0:
                                    r = v * 255 / 100;
                                    g = t;
                                    b = p;
                                    break;
                                case 1:
                                    r = q;
                                    g = v * 255 / 100;
                                    b = p;
                                    break;
                                case 2:
                                    r = p;
                                    g = v * 255 / 100;
                                    b = t;
                                    break;
                                case 3:
                                    r = p;
                                    g = q;
                                    b = v * 255 / 100;
                                    break;
                                case 4:
                                    r = t;
                                    g = p;
                                    b = v * 255 / 100;
                                    break;
                                default:
                                    r = v * 255 / 100;
                                    g = p;
                                    b = q;
                            }

                            int alphaPixel = pixelA;
                            int newPixel = r << 16 | g << 8 | b;
                            basePixels[i] = alphaPixel << 24 | newPixel;
                        }

                        i++;
                    }
                }

                src = Image.createRGBImage(basePixels, baseImg.getWidth(), baseImg.getHeight(), true);

                Image dest = Image.createImage(src.getWidth(), src.getHeight());
                result = dest;
                Graphics graphics = dest.getGraphics();
                // The wallpaper is painted under the box at the offset where paint2 will place the
                // image. That position is centred with the inset on each side and bottom-aligned
                // to the icon bar, so transparent box pixels show the matching part of the
                // background.
                graphics.drawImage(background, -backgroundInset, -(height - bottomBarHeight - h2), Graphics.TOP
                        | Graphics.LEFT);
                graphics.drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);

                // Clipa o tamanho do ContainerElement criado.
                int oldClipX = graphics.getClipX();
                int oldClipY = graphics.getClipY();
                int oldClipWidth = graphics.getClipWidth();
                int oldClipHeight = graphics.getClipHeight();
                // The content is clipped 9 px in from the left, right and top, and 32 px (23 + 9)
                // from the bottom. This is the same 41 px that was added to its height above.
                graphics.setClip(9, 9, w2 - 18, h2 - 23 - 18);
                miniviewDocument.paint2(graphics, 9, 9);
                graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            // The temporary window is only needed to paint the content into the image. It is
            // destroyed whether or not the painting succeeded.
            windowInfo.destroy();
            w.miniView = result;
        }

        // Retorna o ícone.
        return result;
    }

    private BrowserWindow createWidgetView(int index, int width, boolean secondaryScreen) {
        BrowserWindow result = null;
        try {
            WidgetInfo w = ((WidgetEntry) widgets.elementAt(index)).widget;
            // loadProgress moves through 0, 33, 66 and 100 here. paint2 shows it as the progress
            // bar while the miniview is missing.
            loadProgress[index] = 0;

            String url = "widget://" + w.getProperty("widget.info.id") + "/" + w.getProperty("widget.minimized.url");
            ByteDataInput data;
            BrowserWindow window = new BrowserWindow(width, height, w);

            // When the widget has no minimized page, or a summary is requested, an HTML table with
            // the icon, name and long description is generated instead.
            if (secondaryScreen || w.getProperty("widget.minimized.url") == ScriptValue.UNDEFINED) {
                String wn = w.getProperty("widget.info.name").toString();
                String wl = w.getProperty("widget.info.longdescription").toString();

                String iconKey = w.getProperty("widget.info.icon").toString();
                // A declared icon is resolved inside the widget's own files. Without one, the
                // default icon is used.
                if ("undefined".equals(iconKey)) {
                    iconKey = "res:///res/icon.png";
                } else {
                    iconKey = "widget://" + w.getProperty("widget.info.id") + "/" + iconKey;
                }

                String html = new String(
                        "<table width='100%'><tr><td width='60'><img vspace='4' src='" + iconKey + "'/></td><td><span style='font-size:large;font-weight:bold'>"
                        + wn + "</span><br/>" + wl + "</td></tr></table>");

                data = new ByteDataInput(html.getBytes("utf-8"));
            } else {
                data = ResourceFetcher.fetchBlocking(url, null, null, false, false, false);
            }

            window.loadResponse(url, data, null);

            ContainerElement miniviewDocument = window.document2;
            loadProgress[index] = 33;
            BrowserCanvas.getInstance().repaint();
            BrowserCanvas.getInstance().setTitle(null);
            miniviewDocument.setProperty("color", new ScriptValue("#555"));
            loadProgress[index] = 66;
            BrowserCanvas.getInstance().repaint();
            loadProgress[index] = 100;
            result = window;
        } catch (Exception ex) {
            DebugLog.logException("Warning:Launcher: " + ex, ex);
        }

        return result;
    }

    // State read and set by the tray animation (MenuAnimation) and the icon loader (ImageLoader).
    static Vector getWidgets(Launcher l) { return l.widgets; }
    static int getSelectedIndex(Launcher l) { return l.selectedIndex; }
    static int getBottomBarHeight(Launcher l) { return l.bottomBarHeight; }
    static int getWidth2(Launcher l) { return l.width; }
    static int getHeight(Launcher l) { return l.height; }
    static int[] getLoadProgress(Launcher l) { return l.loadProgress; }
    static Image getWidgetIconAt(Launcher l, int index) { return l.getWidgetIcon(index); }
    static void setOverlayImage(Launcher l, Image image) { l.overlayImage = image; }
    static void reloadAdViews(Launcher l) { l.loadWidgetViews(l.adWidget.widget); }
}
