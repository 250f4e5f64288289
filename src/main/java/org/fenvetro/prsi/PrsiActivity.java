/*
 * Runs one round of a card game for two to four seats on a fullscreen table. Seat 0 is the local
 * player, whose hand sits in a horizontal list; seats 1 to 3 are opponents whose face-down cards
 * are drawn by EnemyCardsAdapter. onCreate reads the settings, builds LogicGame and the views, and
 * wires the hand and the draw pile so that each human move sets lockClick and then starts a GameAi
 * thread that is given this activity. Playing a senior opens the suit dialog first, and the dialog
 * starts GameAi itself. checkForEnd numbers finishing places from mistoCount into playerMisto and
 * each opponent adapter's misto, adds place-based points to the score array carried between
 * rounds, and passes that array to ScoreActivity.
 */
package org.fenvetro.prsi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.fenvetro.prsi.ui.HorizontalListView;

/**
 * Holds the whole table state in plain fields. GameAi runnables get this activity on background
 * threads, so the label updates in roundService and the timer-driven image update are posted with
 * runOnUiThread instead of touching views directly.
 */
public class PrsiActivity extends Activity {
    /**
     * After onCreate and onConfigurationChanged these hold the portrait-sense size, with Screenw
     * never larger than Screenh; an 800x480 landscape display is stored as width 480 and height
     * 800.
     */
    int Screenw, Screenh; // Rozměry display
    float density; // Hustota display

    // Generátor náhodných čísel
    Random randomGenerator = new Random();

    // Herní logika
    LogicGame game;

    // Vrchní karta (na hromadě)
    ImageView hraciKarta;
    // Karta u líznutí
    ImageView lizat;
    // Ikona indikující zvolenou barvu po svršku
    ImageView showColor;

    // Adaptéry karet hráče a soupeřů
    private OrderAdapter m_adapter;
    /**
     * Index i holds opponent seat i+1, so the length is pocetHracu - 1 and the code reads seat n
     * from e_adapter[n - 1].
     */
    protected EnemyCardsAdapter[] e_adapter;

    // K nastavením
    SharedPreferences prefs;

    // Po jednom kliku se zamyká herní místo
    boolean lockClick = false;
    // Animace zapnuty/vypnuty
    boolean animace = true;

    // Bodování
    int[] score;

    // Layouty pro nepřátele
    LinearLayout[] eCardLayout;

    // Počet hráčů v dané hře
    int pocetHracu = 3;

    // Počet karet na začátku rozdávky
    int pocetKaret = 6;

    /**
     * When true, animations are forced off, card bitmaps are enlarged by scaleFactor in
     * resourceImgLoad, and opponents use the reduced layout.
     */
    boolean tablet = false; // Nastaví se v onCreate podle nejmenší šířky display
    // Další volné pořadí
    int mistoCount = 1;

    /**
     * Set once the final places have been scored and ScoreActivity started. After that,
     * checkForEnd does nothing.
     */
    boolean projelo = false;

    // Na malém display nebo tabletu se soupeři zobrazují ve zmenšeném layoutu
    private boolean crippled = false;

    // Faktor změny veškerých grafických prvků pro display velkého zařízení
    float scaleFactor = 0;
    // Poslední herní sada grafiky u liznuti a vrchni karty
    int lastLizatResId = 0;
    /**
     * Both ids are written only in the tablet branch of resourceImgLoad, so on phones they stay 0
     * and onConfigurationChanged skips reloading the pile images.
     */
    int lastHraciKartaResId = 0;

    long lastPing = System.currentTimeMillis();

    // Pořadí našeho hráče
    int playerMisto = 0;

    /**
     * The steps run in a fixed order: window setup, display size and tablet detection, settings,
     * layout by player count, game creation, adapters, listeners and the initial labels.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView below, or Android throws when the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        // setFlags changes only the bits named in its mask, so the fullscreen flag set just above
        // is kept alongside dithering.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DITHER,
                WindowManager.LayoutParams.FLAG_DITHER);

        Display display = getWindowManager().getDefaultDisplay();
        Screenw = display.getWidth();
        Screenh = display.getHeight();
        density = getResources().getDisplayMetrics().density;
        // Faktor veškeré další grafiky
        scaleFactor = 1.414f;

        // Rozměry se vždy počítají pro orientaci na výšku
        if (Screenw > Screenh) {
            scaleFactor = 1.414f;
            // Prohodí rozměry
            int temp = Screenh;
            Screenh = Screenw;
            Screenw = temp;
        }

        // Nejmenší šířka display v dp
        float smallestDim;

        // smallestScreenWidthDp exists only from API 13. Older devices fall back to the portrait
        // width in pixels divided by density, so 480 px at density 1.5 gives 320 dp and is treated
        // as a phone.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            smallestDim = getResources().getConfiguration().smallestScreenWidthDp;
        } else {
            smallestDim = Screenw / density;
        }

        // Below 600 dp the screen is locked to portrait; at 600 dp or more the activity follows
        // the sensor and is marked as a tablet.
        if (smallestDim < 600) {
            // Normální telefon
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // tablet...
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            tablet = true;
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        Karta.prefs = prefs;
        // Nastavení animací...
        animace = prefs.getBoolean("animace", true);

        // On a tablet animations stay off whatever the stored "animace" setting says.
        if (tablet)
            animace = false;

        // The setting is stored as a string, and parseInt throws NumberFormatException if it is
        // not numeric. Any value other than 2 or 3 selects the four-player layout below.
        pocetHracu = Integer.parseInt(prefs.getString("pocetHracu", "3"));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A round started with a "score" extra continues the totals from earlier rounds. The
            // loops in checkForEnd and showPreskakovac read e_adapter[y - 1] for each y below
            // score.length, so a passed array must have no more entries than pocetHracu.
            score = extras.getIntArray("score");
        } else {
            score = new int[pocetHracu];
        }

        // One container per opponent; entries 1 and 2 stay null when there are fewer players.
        eCardLayout = new LinearLayout[pocetHracu - 1];

        // Podle počtu hráčů layout
        if (pocetHracu == 2)
            setContentView(R.layout.players2);
        else if (pocetHracu == 3)
            setContentView(R.layout.players3);
        else
            setContentView(R.layout.players4);

        // Karty hráče
        HorizontalListView listView1 = (HorizontalListView) findViewById(R.id.listView1);

        // Načtené nastavení pro počet karet
        String s = prefs.getString("pocetKaret", "6");
        pocetKaret = Integer.parseInt(s);

        // With four seats the hand size is capped at 6. The corrected value is written back with
        // commit, so the next round reads 6 and the warning toast is not shown again.
        if (pocetHracu == 4 && pocetKaret > 6) {
            pocetKaret = 6;
            Toast.makeText(this, getString(R.string.kartyVarovani), Toast.LENGTH_LONG).show();
            // Uložení opravené hodnoty do nastavení
            prefs.edit().putString("pocetKaret", "6").commit();
        }

        // Nová logická hra
        game = new LogicGame(pocetHracu, pocetKaret);

        // Karty hráče
        List<Karta> cards = game.getCards(0);
        m_adapter = new OrderAdapter(this, cards);
        listView1.setAdapter(m_adapter);
        eCardLayout[0] = (LinearLayout) findViewById(R.id.linearLayout3);
        if (pocetHracu > 2) {
            eCardLayout[1] = (LinearLayout) findViewById(R.id.linearLayout4);
        }
        if (pocetHracu == 4) {
            eCardLayout[2] = (LinearLayout) findViewById(R.id.linearLayout5);
        }

        // Na nízkém display se čtyřmi hráči nebo na tabletu se použije zmenšený layout soupeřů
        if (Screenh <= 480 && pocetHracu == 4 || tablet) {
            crippled = true;
            // Each opponent container is emptied and refilled with crippled_enemy_view. That
            // layout must provide enemyCards, pocetKaretView and textView1, because the code below
            // and roundService look those ids up inside eCardLayout.
            for (LinearLayout g : eCardLayout) {
                g.removeAllViews();
                View toAdd = null;
                LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                toAdd = li.inflate(R.layout.crippled_enemy_view, g, false);
                g.addView(toAdd);
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = false;
        options.inDither = true;
        options.inScaled = true;

        // Karty enemáků
        e_adapter = new EnemyCardsAdapter[pocetHracu - 1];
        // Seats 1 to 3 map to e_adapter[0] to [2]. Each constructor immediately draws the
        // face-down row and posts the card-count label.
        e_adapter[0] = new EnemyCardsAdapter(this, game.getCards(1),
                (LinearLayout) eCardLayout[0].findViewById(R.id.enemyCards), 1);
        if (pocetHracu > 2) {
            e_adapter[1] = new EnemyCardsAdapter(this, game.getCards(2),
                    (LinearLayout) eCardLayout[1].findViewById(R.id.enemyCards), 2);
        }
        if (pocetHracu == 4) {
            e_adapter[2] = new EnemyCardsAdapter(this, game.getCards(3),
                    (LinearLayout) eCardLayout[2].findViewById(R.id.enemyCards), 3);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.height = 10;
        }

        // Vrchní karta
        hraciKarta = (ImageView) findViewById(R.id.hraciKarta);
        // Shows the current top card of the pile before any move is made.
        resourceImgLoad(hraciKarta, Karta.getResource(game.vrchniKarta()));

        // Zahrání karty hráčem
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int p,
                                    long id) {
                // A second tap is ignored while lockClick is true. This method and the draw
                // listener only ever set it to true; clearing it is left to other code.
                if (!lockClick) {
                    // p is the tapped position in the hand list, so it indexes the same order the
                    // adapter shows.
                    Karta temp = game.getCards(0).get(p);
                    // move returns false for a card that cannot be played now, and in that case
                    // nothing below runs and the click stays unlocked.
                    boolean move = game.move(temp, 0);

                    if (move) {
                        m_adapter.notifyDataSetChanged();
                        // The flying card uses the pile's new top card image, which after a
                        // successful move is the card just played.
                        moveCardAnim(view, Karta.getResource(game.vrchniKarta()));

                        // With animations on, the pile image is left unchanged here and is
                        // refreshed by the timer task 500 ms later, so the old top card stays
                        // visible while the played card flies in.
                        if (!animace) {
                            resourceImgLoad(hraciKarta, Karta.getResource(game.vrchniKarta()));
                        }

                        // Resets the draw pile to the plain back, replacing any stand or penalty
                        // image shown by updateAceSign.
                        resourceImgLoad(lizat, R.drawable.back);

                        Log.d("Tahnuto", new StringBuilder().append(temp.color.toString()).
                                append(temp.number.toString()).append(" ").append(Boolean.toString(move)).toString());

                        // Zamčení herního místa po tahu
                        lockClick = true;
                        m_adapter.roundService();

                        // The suit icon stays visible only while the player answers with another
                        // senior; any other card hides it.
                        if (!temp.number.equals(Karta.Number.senior) && showColor.getVisibility() == View.VISIBLE)
                            showColor.setVisibility(View.INVISIBLE);

                        // Svršek - hráč volí barvu
                        if (temp.number.equals(Karta.Number.senior)) {
                            // onCreateDialog ignores the id and always builds the suit picker. Its
                            // buttons start GameAi themselves, so no timer is scheduled on this
                            // path.
                            showDialog(1337);
                        } else {
                            // Po prodlevě překreslí vrchní kartu a spustí tahy AI
                            final TimerTask task = new TimerTask() {
                                // The TimerTask runs on the Timer's own thread, so the image
                                // change is posted to the UI thread, while GameAi gets a further
                                // thread of its own.
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            resourceImgLoad(hraciKarta, Karta.getResource(game.vrchniKarta()));
                                        }
                                    });
                                    new Thread(new GameAi(PrsiActivity.this)).start();
                                }

                            };
                            // Runs before the delay, so if this move emptied the hand the player's
                            // place is assigned before any AI move can claim a place.
                            checkForEnd();
                            final Timer timer = new Timer();
                            // The 500 ms delay equals the duration of the moveCardAnim animation.
                            timer.schedule(task, 500);
                        }
                    }
                }
            }

        });

        // lizat is assigned only after the hand listener is registered; that listener reads it
        // only when a card is tapped, which is after onCreate has finished.
        lizat = (ImageView) findViewById(R.id.lizat);
        resourceImgLoad(lizat, R.drawable.back);

        // Líznutí karty hráčem
        lizat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!lockClick) {
                    // Seat 0 takes from the pile; this path never checks for an end of the round,
                    // since drawing cannot empty a hand.
                    game.liznout(0);
                    m_adapter.notifyDataSetChanged();

                    resourceImgLoad(hraciKarta, Karta.getResource(game.vrchniKarta()));
                    resourceImgLoad(lizat, R.drawable.back);

                    Log.d("Tahnuto", "Hrac: liznuto");

                    // Zamčení herního místa po tahu
                    lockClick = true;
                    m_adapter.roundService();
                    // The AI moves half a second later; the screen meanwhile shows the drawn card
                    lizat.postDelayed(new Runnable() {
                        public void run() {
                            new Thread(new GameAi(PrsiActivity.this)).start();
                        }
                    }, 500);
                }
            }
        });

        // The suit icon stays hidden until a suit is picked in the dialog.
        showColor = (ImageView) findViewById(R.id.showColor);
        showColor.setVisibility(View.INVISIBLE);

        // Na tabletu se výška listview zvětší podle scaleFactor
        if (tablet) {
            // The hand strip becomes 105 dp times scaleFactor; at density 2 that is 105 * 2 *
            // 1.414 = 296.94, truncated to 296 px.
            View list = findViewById(R.id.listView1);
            ViewGroup.LayoutParams param = list.getLayoutParams();
            param.height = (int) (105 * density
                    * scaleFactor);
            list.setLayoutParams(param);
        }

        // Popisek o počtu karet hráče
        m_adapter.roundService();
    }

    // Načtení obrázku, na tabletu zvětšeného o scaleFactor
    void resourceImgLoad(ImageView iv, int id) {

        // Telefon
        if (!tablet) {
            // Phones let the ImageView load the resource itself, and no id is remembered for a
            // later reload.
            iv.setImageResource(id);
        } else {

            // On tablets every call decodes a new bitmap and scales it by scaleFactor; a 100x150
            // bitmap becomes 141x212 after truncation.
            Bitmap b = BitmapFactory.decodeResource(getResources(), id);
            b = Bitmap.createScaledBitmap(b, (int) (b.getWidth() * scaleFactor), (int) (b.getHeight() * scaleFactor),
                    true);
            iv.setImageBitmap(b);

            // Zapamatuje se pro překreslení při změně konfigurace
            if (iv == hraciKarta) {
                lastHraciKartaResId = id;
            } else if (iv == lizat) {
                lastLizatResId = id;
            }
        }

    }

    /**
     * Recomputes the portrait-sense size, resizes the hand strip, redraws the hand, and reloads
     * the two pile images when ids were recorded.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Display display = getWindowManager().getDefaultDisplay();
        Screenw = display.getWidth();
        Screenh = display.getHeight();
        scaleFactor = 1.414f;

        if (Screenw > Screenh) {
            scaleFactor = 1.414f;
            // Prohodí rozměry
            int temp = Screenh;
            Screenh = Screenw;
            Screenw = temp;
        }

        View list = findViewById(R.id.listView1);
        ViewGroup.LayoutParams param = list.getLayoutParams();
        param.height = (int) (105 * density
                * scaleFactor);
        list.setLayoutParams(param);

        m_adapter.notifyDataSetChanged();

        // A non-zero id exists only on tablets after at least one load, and both ids are reloaded
        // together.
        if (lastHraciKartaResId != 0) {
            resourceImgLoad(hraciKarta, lastHraciKartaResId);
            resourceImgLoad(lizat, lastLizatResId);
        }

        list.getRootView().setBackgroundResource(R.drawable.stul);
    }

    // Vrátí 0, pokud právě dohrál hráč, jinak id soupeře, který dohrál a ještě nemá pořadí, jinak -1
    public int checkForWin() {
        if (!game.isPlayerInGame(0) && playerMisto == 0)
            return 0;
        for (int i = 1; i < pocetHracu; i++) {
            if (!game.isPlayerInGame(i)) {
                if (e_adapter[i - 1].misto == 0)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Přidělí pořadí hráči, který dohrál. Když zbývá poslední hráč ve hře,
     * dopočítá skóre a otevře obrazovku se skóre.
     */
    protected void checkForEnd() {
        // Once projelo is set, later calls from the AI thread or the timer leave the places and
        // scores untouched.
        if (!projelo) {
            int index = checkForWin();
            if (index >= 0) {

                if (index == 0)
                {
                    // Places are numbered 1, 2 and up in the order finishers are detected. When
                    // the local player finishes, the skip button is offered.
                    playerMisto = mistoCount;
                    mistoCount++;
                    showPreskakovac();
                } else {
                    e_adapter[index - 1].misto = mistoCount;
                    mistoCount++;
                }

                // Ve hře zbývá poslední hráč
                if (mistoCount == pocetHracu) {
                    // If the local player is not the one left, the loop gives the last place to
                    // whichever opponents still have misto 0, which at this point is exactly one.
                    if (playerMisto == 0) {
                        playerMisto = mistoCount;
                    } else {
                        for (EnemyCardsAdapter x : e_adapter) {
                            if (x.misto == 0)
                                x.misto = mistoCount;
                        }
                    }

                    // Počítání skóre podle pořadí
                    score[0] += Math.abs(playerMisto - pocetHracu);

                    for (int y = 1; y < score.length; y++) {
                        score[y] += Math.abs(e_adapter[y - 1].misto - pocetHracu);
                    }

                    // Set before the score screen starts, so any further checkForEnd call does
                    // nothing.
                    projelo = true;
                    Intent intent = new Intent(this, ScoreActivity.class);
                    intent.putExtra("score", score);
                    startActivityForResult(intent, 0);
                    finish();
                }
            }

        } // if(!projelo)
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation and is always reported as handled; other keys get the default
        // handling.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // nastavení zprávy
            alertDialogBuilder
                    .setMessage("Opravdu chceš odejít z rozehrané hry?");
            alertDialogBuilder.setTitle("Konec");
            alertDialogBuilder.setPositiveButton("Ano", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Leaving this way closes the round without adding anything to the scores.
                    PrsiActivity.this.finish();
                }
            });

            alertDialogBuilder.setNegativeButton("Ne", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // Vytvoření dialogu pomocí dialog builderu
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    // Tlačítko pro přeskočení zbytku hry, když hráč už dohrál
    private void showPreskakovac() {
        // The button is added to the root RelativeLayout without layout rules, so it sits at the
        // layout's top-left corner over the table.
        final Button preskoc = new Button(this);
        preskoc.setText("Přeskoč hru");
        preskoc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Přidělení zbývajících pořadí soupeřům
                if (e_adapter.length >= 3 && e_adapter[2].misto == 0) {
                    e_adapter[2].misto = mistoCount;
                    mistoCount++;
                }

                if (e_adapter.length >= 1 && e_adapter[0].misto == 0) {
                    e_adapter[0].misto = mistoCount;
                    mistoCount++;
                }

                if (e_adapter.length >= 2 && e_adapter[1].misto == 0) {
                    e_adapter[1].misto = mistoCount;
                    mistoCount++;
                }
                // Uses the same place-to-points rule as checkForEnd, and opponents that already
                // finished keep the places they were given.
                score[0] += Math.abs(playerMisto - pocetHracu);

                for (int y = 1; y < score.length; y++) {
                    score[y] += Math.abs(e_adapter[y - 1].misto - pocetHracu);
                }

                projelo = true;
                Intent intent = new Intent(PrsiActivity.this, ScoreActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("score", score);
                startActivityForResult(intent, 0);
                finish();
            }
        });
        RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.RelativeLayout1);
        rLayout.addView(preskoc);
    }

    // Animace karty soupeře: 0 = odhození na hromadu, 1 = líznutí z balíčku
    protected void moveEnemyCardAnim(int operation, int idPlayer) {
        // When animations are off the opponent's move is shown only by the row redraw elsewhere.
        if (animace) {

            // idPlayer is the seat number, 1 to pocetHracu - 1, so the row is found in
            // eCardLayout[idPlayer - 1].
            View destToBackCard = eCardLayout[idPlayer - 1].findViewById(R.id.enemyCards);
            final ImageView flyCard = new ImageView(this);
            flyCard.setImageResource(R.drawable.back);
            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            lParams.setMargins(1,
                    1, 1, 1);

            // 32x52 dp, the same size update gives an opponent card in the normal layout.
            lParams.width = (int) (32 * density);
            lParams.height = (int) (52 * density);
            flyCard.setPadding(1, 1, 1, 1);

            RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.RelativeLayout1);
            rLayout.addView(flyCard, lParams);

            // Both positions are screen coordinates, read just before the animation is built.
            int[] xyCoord = new int[2];
            hraciKarta.getLocationOnScreen(xyCoord);

            int[] xyKarta = new int[2];
            destToBackCard.getLocationOnScreen(xyKarta);

            TranslateAnimation goAnim = null;
            if (operation == 0) {
                // Náhodná pozice odhozené karty v ruce soupeře
                int i = randomGenerator.nextInt(e_adapter[idPlayer - 1].items.size() + 1) + 1;
                int offset = (int) (i * 30 * density) - 30;

                // The x values are used as deltas from the new view's own laid-out position; both
                // y values carry the same 105 * density - Screenh term.
                goAnim = new TranslateAnimation(xyKarta[0] + offset,
                        xyCoord[0], xyKarta[1] + (105 * density) - Screenh,
                        xyCoord[1] + (105 * density) - Screenh);
            } else if (operation == 1) {
                int[] xyLizat = new int[2];

                // The drawn card ends at the far end of the row; with five cards at density 1.5
                // the offset is 5 * 30 * 1.5 - 30 = 195 px.
                int offset = (int) (e_adapter[idPlayer - 1].items.size() * 30 * density) - (30);
                findViewById(R.id.lizat).getLocationOnScreen(xyLizat);

                goAnim = new TranslateAnimation(xyLizat[0], xyKarta[0] + offset, xyCoord[1] + (105 * density) - Screenh,
                        xyKarta[1] + (105 * density) - Screenh);
            } else {
                // Any other operation code hides the new view and returns without animating.
                flyCard.setVisibility(View.GONE);
                return;
            }

            // 420 ms, slightly shorter than the 500 ms used for the player's own card.
            goAnim.setDuration(420);
            goAnim.setInterpolator(new LinearInterpolator());
            goAnim.setZAdjustment(Animation.ZORDER_BOTTOM);

            flyCard.setVisibility(View.VISIBLE);
            goAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    flyCard.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    flyCard.setVisibility(View.GONE);
                    flyCard.clearAnimation();
                    // Redraws the parent of the first opponent row once the flying card is hidden.
                    ViewGroup vg = (ViewGroup) eCardLayout[0].getParent();
                    vg.postInvalidate();
                }
            });

            flyCard.startAnimation(goAnim);
        }
    }

    /**
     * Animace zahrané karty hráče na hromadu, pokud jsou animace povoleny v nastavení
     *
     * @param cardSend    Zahraná karta
     * @param frameIdDest Obrázek letící karty
     */
    protected void moveCardAnim(View cardSend, int frameIdDest) {
        // Moves a new image of the played card from the tapped card's screen x to the pile's x,
        // starting at a y delta of 0.
        if (animace) {
            final ImageView flyCard = new ImageView(this);
            flyCard.setImageResource(frameIdDest);

            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            flyCard.setPadding(1, 1, 1, 0);

            RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.RelativeLayout1);
            rLayout.addView(flyCard, lParams);

            int[] xyKarta = new int[2];
            hraciKarta.getLocationOnScreen(xyKarta);

            int[] xyKick = new int[2];
            cardSend.getLocationOnScreen(xyKick);

            Log.d("Tahnuto", Integer.toString(Screenh));
            Log.d("Tahnuto", Integer.toString(xyKarta[1]));

            // The y end uses the same 105 * density - Screenh term as moveEnemyCardAnim.
            TranslateAnimation goAnim = new TranslateAnimation(xyKick[0], xyKarta[0], 0, xyKarta[1] + (105 * density)
                    - Screenh);
            goAnim.setDuration(500);
            goAnim.setInterpolator(new LinearInterpolator());
            goAnim.setZAdjustment(Animation.ZORDER_BOTTOM);

            flyCard.setVisibility(View.VISIBLE);
            goAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    flyCard.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    flyCard.setVisibility(View.GONE);
                    flyCard.clearAnimation();
                }
            });

            flyCard.startAnimation(goAnim);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The dialog cannot be cancelled, so the player must pick a suit before GameAi is started
        // and play continues.
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme); // Dialog pro volbu barvy
        dialog.setContentView(R.layout.colorpickdialog);
        dialog.setCancelable(false);

        ImageView srdce = (ImageView) dialog.findViewById(R.id.srdce);
        srdce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen suit goes to the game through menicTemp, a fresh Karta with only
                // color set. Each of the four buttons repeats this pattern with its own suit and
                // icon.
                game.menicTemp = new Karta();
                game.menicTemp.color = Karta.Color.red;
                // Označení zvolené barvy
                showColor.setVisibility(View.VISIBLE);
                showColor.setImageResource(R.drawable.herz);

                // The AI turn starts only after a suit is chosen, taking the place of the timer
                // used for other cards.
                new Thread(new GameAi(PrsiActivity.this)).start();
                dialog.dismiss();
            }
        });

        ImageView zalud = (ImageView) dialog.findViewById(R.id.zalud);
        zalud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                game.menicTemp = new Karta();
                game.menicTemp.color = Karta.Color.zalud;

                // Označení zvolené barvy
                showColor.setVisibility(View.VISIBLE);
                showColor.setImageResource(R.drawable.zalud);

                new Thread(new GameAi(PrsiActivity.this)).start();
                dialog.dismiss();
            }
        });

        ImageView kule = (ImageView) dialog.findViewById(R.id.kule);
        kule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                game.menicTemp = new Karta();
                game.menicTemp.color = Karta.Color.kule;
                // Označení zvolené barvy
                showColor.setVisibility(View.VISIBLE);
                showColor.setImageResource(R.drawable.kule);

                new Thread(new GameAi(PrsiActivity.this)).start();
                dialog.dismiss();
            }
        });

        ImageView list = (ImageView) dialog.findViewById(R.id.list);
        list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                game.menicTemp = new Karta();
                game.menicTemp.color = Karta.Color.leaf;
                // Označení zvolené barvy
                showColor.setVisibility(View.VISIBLE);
                showColor.setImageResource(R.drawable.list);

                new Thread(new GameAi(PrsiActivity.this)).start();
                dialog.dismiss();
            }
        });

        return dialog;
    }

    // Podle vrchní karty nastaví obrázek balíčku k líznutí (stojíš / počet karet k líznutí)
    void updateAceSign() {
        // update() calls this from the EnemyCardsAdapter constructors, which in onCreate run
        // before lizat is assigned, so the null check skips that early call.
        if (game != null && lizat != null) {

            Karta temp = game.vrchniKarta();

            // Aktivní eso
            if (temp.number.equals(Karta.Number.ace) && game.isSpecial) {
                resourceImgLoad(lizat, R.drawable.stojis);
            }
            // Aktivní sedmičky
            else if (temp.number.equals(Karta.Number.seven) && game.isSpecial) {
                // Počet sedmiček po sobě
                int howFar = 0;

                // Counts consecutive sevens from index 0 of game.getCards(), stopping at the first
                // other card or after four. The list needs at least four entries unless a
                // non-seven appears earlier.
                for (int i = 0; i < 4; i++) {
                    Karta krt = game.getCards().get(i);
                    if (krt.number.equals(Karta.Number.seven))
                        howFar++;
                    else
                        break;
                }

                // The run is capped at game.konecSerie: three sevens counted with konecSerie 2
                // leave 2, which doubles to 4 and shows back4.
                if (game.konecSerie < howFar)
                    howFar = game.konecSerie;

                // Each seven in the run adds two cards; 2, 4 and 6 have their own images, and any
                // other value, such as 8, shows back8.
                howFar *= 2;

                if (howFar == 2)
                    resourceImgLoad(lizat, R.drawable.back2);
                else if (howFar == 4)
                    resourceImgLoad(lizat, R.drawable.back4);
                else if (howFar == 6)
                    resourceImgLoad(lizat, R.drawable.back6);
                else
                    resourceImgLoad(lizat, R.drawable.back8);
            } else {
                resourceImgLoad(lizat, R.drawable.back);
            }

            // Skryje ikonu barvy, pokud navrchu není aktivní svršek
            if ((!temp.number.equals(Karta.Number.senior) || !game.isSpecial) && showColor.getVisibility() == View.VISIBLE)
                showColor.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hráče - adapter
     */
    private class OrderAdapter extends BaseAdapter {
        private List<Karta> items;
        private LayoutInflater mInflater;
        Context context;

        public OrderAdapter(Context context, List<Karta> ord) {
            super();
            this.items = ord;
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.velkakarta, null);
            }

            Karta o = items.get(position);
            if (o != null) {
                ImageView tt = (ImageView) v.findViewById(R.id.vKarta);

                // Each card gets a 20 px right gap and is limited to 150 dp wide, keeping its
                // aspect ratio.
                tt.setPadding(0, 0, 20, 0);
                tt.setAdjustViewBounds(true);

                tt.setMaxWidth((int) (150 * density));
                // On tablets this decodes and scales a new bitmap each time a row is bound.
                resourceImgLoad(tt, Karta.getResource(o));
            }

            return v;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        // Aktualizace popisku s počtem karet hráče
        public void roundService() {
            final int pocet = items.size();
            Runnable whatToDo = new Runnable() {

                @Override
                public void run() {
                    TextView hracKaret = (TextView) findViewById(R.id.hracKaret);
                    hracKaret.setText("Počet karet: " + pocet);
                }
            };

            runOnUiThread(whatToDo);
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Appends to the list the adapter holds and redraws the hand strip.
         */
        public void addItem(final Karta item) {
            items.add(item);
            notifyDataSetChanged();
        }
    }

    /**
     * Not a list adapter: it builds one face-down ImageView per card directly inside the
     * enemyCards LinearLayout, and misto records the finishing place (0 while the seat is still
     * playing).
     */
    class EnemyCardsAdapter {
        // Pořadí soupeře (0 = ještě hraje)
        public int misto = 0;

        private List<Karta> items;
        private LayoutInflater mInflater;
        Context context;

        private LinearLayout enemyCards;
        // Nepřítel id - hráče
        private int checkPlayer;

        /**
         * update and roundService run before the background is set, so the row and label exist as
         * soon as the constructor returns.
         */
        public EnemyCardsAdapter(Context context, List<Karta> items, LinearLayout enemyCards, final int playerID) {
            super();
            this.items = items;
            this.enemyCards = enemyCards;
            this.context = context;

            checkPlayer = playerID;
            update();
            roundService();

            ShapeDrawable sd = new ShapeDrawable();
            // The shape has 4 dp corners on every side; paint colour 0 is fully transparent in
            // ARGB.
            sd.setBounds(0, 0, 10, 20);
            float radius = 4 * density;
            // Stejné zaoblení všech rohů
            float[] outerR = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            RectF inset = new RectF();
            float[] innerR = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            RoundRectShape rr = new RoundRectShape(outerR, inset, innerR);
            sd.setShape(rr);

            Paint paint = sd.getPaint();
            paint.setColor(0);

            View av = (View) enemyCards.getParent();
            av.setBackgroundDrawable(sd);
        }

        // Překreslí karty soupeře
        public void update() {
            // The row is rebuilt from scratch on every call, so it always shows exactly
            // items.size() backs.
            enemyCards.removeAllViews();
            for (int i = 0; i < items.size(); i++) {
                ImageView tt = new ImageView(context);
                tt.setImageResource(R.drawable.back);
                enemyCards.addView(tt);

                // addView has already given the child LinearLayout params, so getLayoutParams is
                // not null here.
                ViewGroup.LayoutParams temp = tt.getLayoutParams();

                temp.width = (int) (32 * density);

                temp.height = (int) (52 * density);

                // The reduced layout uses 21x34 dp cards instead of 32x52 dp.
                if (crippled) {
                    temp.width = (int) (21 * density);

                    temp.height = (int) (34 * density);

                }
                tt.setLayoutParams(temp);

                tt.setPadding(0, 0, (int) (6 * density), 0);
            }

            // Po posledním soupeři se aktualizuje obrázek balíčku k líznutí
            if (pocetHracu - 1 == checkPlayer)
                updateAceSign();
        }

        // Aktualizace popisku s počtem karet a jménem soupeře
        public void roundService() {
            // The count is read now and shown later on the UI thread, the same pattern as the
            // player's adapter.
            final int pocet = items.size();

            // One display name per opponent seat, picked as jmena[checkPlayer - 1].
            final String[] jmena = new String[]{"Karel Dub", "Josef Mák", "Pavel Zima"};
            Runnable whatToDo = new Runnable() {

                @Override
                public void run() {
                    TextView pocetKaretView = (TextView) eCardLayout[checkPlayer - 1].findViewById(R.id.pocetKaretView);
                    pocetKaretView.setText("Počet karet: " + pocet);

                    TextView jmenoView = (TextView) eCardLayout[checkPlayer - 1].findViewById(R.id.textView1);
                    // When game.lastMove equals 2, the fixed status text replaces the opponent's
                    // name; any other value shows the name.
                    if (game.lastMove == 2)
                        jmenoView.setText("Stojím");
                    else
                        jmenoView.setText(jmena[checkPlayer - 1]);
                }
            };

            runOnUiThread(whatToDo);
        }
    }


}
