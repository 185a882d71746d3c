/*
 * Supplies a set of reading-text tests: each test index selects a row in four parallel tables that
 * hold a display name, an ascending list of supported visus values in thousandths, one drawable
 * bitmap per value and a plain-text copy of each bitmap. Init must run first, because it stores
 * the context used to load resources and computes the device scale factor. GetImage maps a test ID
 * to its row and picks a column, initially the value nearest the activity's default visus. It then
 * decodes that bitmap, rescales it for viewing distance and pixel pitch, and centers it in the
 * target image. show and InterpreteCommand reuse GetImage through the shared state in lastID,
 * lastTestIndex and lastVisusIndex, which Stop resets to -1, and GetSerialDesc reports that state
 * as one line.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Locale;

/**
 * Reads its settings from, and sends its output through, the owning MainActivity; CanStart, Start,
 * GetStereoImages and touched return false for every argument.
 */
class SpecFliesstext implements Spec_Base {
	/**
	 * Display names indexed by test index; GetName reaches them through IndexFromID, and
	 * GetSerialDesc writes them into its report.
	 */
	final String [] testName={
	    "Birkhäuser 5",
		"Histoire de la médecine",
		"De Nederlanders",
		"La gloire de min pere",
        "La Légende du Mont Saint-Michel",
        "Raboliot",
        "Jaeger",
		"HierNeu",
	};
	/**
	 * Supported visus per test index, in thousandths, since GetSerialDesc divides by 1000 for
	 * output. Each row ascends, so a lower column means a smaller visus. For rows 0 to 6 a row's
	 * length equals that of the same row in resID and text, and it bounds lastVisusIndex.
	 */
	final int[][] supportedMilliVisus ={
			{100,200,300,400,500,600,700,800,900,1000,1250,1500}, // birkhaeuser
            {100,200,300,400,500,600,700,800,900,1000,1250,1500}, // histoire
            {300,400,500,700,800,1000},  								  // de Nederlanders
			{160,200,250,320,400,500,630,800,1000}, 	  // la gloire de mon pere
			{160,200,250,320,400,500,630,800,1000},
			{160,200,250,320,400,500,630,800,1000},
            {300,320,400,450,470,500,600,700,800,1000,1100},
			{0},										   // hier kommt ggf noch ein Bild hin
	};
    // resource IDs of the corresponding bitmaps
	final int [][] resID={
            {R.drawable.lb50100,R.drawable.lb50200,R.drawable.lb50300,R.drawable.lb50400,R.drawable.lb50500,R.drawable.lb50600,
                    R.drawable.lb50700,R.drawable.lb50800,R.drawable.lb50900,R.drawable.lb51000,R.drawable.lb51250,R.drawable.lb51500},
            {R.drawable.lff0100,R.drawable.lff0200,R.drawable.lff0300,R.drawable.lff0400,R.drawable.lff0500,R.drawable.lff0600,
                    R.drawable.lff0700,R.drawable.lff0800,R.drawable.lff0900,R.drawable.lff1000,R.drawable.lff1250,R.drawable.lff1500},
            {R.drawable.lnl0300,R.drawable.lnl0400,R.drawable.lnl0500,R.drawable.lnl0700,R.drawable.lnl0800,R.drawable.lnl1000},
			{R.drawable.lpp0160,R.drawable.lpp0200,R.drawable.lpp0250,R.drawable.lpp0320,R.drawable.lpp0400,R.drawable.lpp0500,
					R.drawable.lpp0630,R.drawable.lpp0800,R.drawable.lpp1000},
			{R.drawable.lps0160,R.drawable.lps0200,R.drawable.lps0250,R.drawable.lps0320,R.drawable.lps0400,R.drawable.lps0500,
					R.drawable.lps0630,R.drawable.lps0800,R.drawable.lps1000},
			{R.drawable.lpr0160,R.drawable.lpr0200,R.drawable.lpr0250,R.drawable.lpr0320,R.drawable.lpr0400,R.drawable.lpr0500,
					R.drawable.lpr0630,R.drawable.lpr0800,R.drawable.lpr1000},
            {R.drawable.lja0300,R.drawable.lja0320,R.drawable.lja0400,R.drawable.lja0450,R.drawable.lja0470,R.drawable.lja0500,
                    R.drawable.lja0600,R.drawable.lja0700,R.drawable.lja0800,R.drawable.lja1000,R.drawable.lja1100},
            {0},
	};

	// scale factor of the bitmaps for the pixel pitch of this device
	double dDeviceFactor;
	/**
	 * ID last rendered by GetImage, or -1 after Init or Stop. GetImage only re-selects the default
	 * visus when a different ID arrives, which is what lets the key and V commands keep the column
	 * they set.
	 */
	int lastID;
	/**
	 * Row into all four tables for lastID, or -1 when no test is active; InterpreteCommand and
	 * GetSerialDesc index with it directly.
	 */
	int lastTestIndex;
	/**
	 * Column within the row given by lastTestIndex; GetImage sets it on a new ID and
	 * InterpreteCommand moves it.
	 */
	int lastVisusIndex;
	/**
	 * GetImage loads its bitmaps through this context, so Init must have stored one before any
	 * image is rendered.
	 */
	Context mContext;
	/**
	 * Plain-text copy of each bitmap; for rows 0 to 6 there is one string per entry in the
	 * matching supportedMilliVisus row, and GetSerialDesc appends the one for the current column.
	 */
	final String[][] text={
			{"14 62 38 49 71",
					"Fällt man die Bäume, welche die 	Gipfel und Abhänge der Gebirge 	bedecken, so bereitet man kom-","Um die Weide zu verbessern, zündete man auch 	die Savannen und den Rasen an, der die steilsten 	Felsen bedeckt. Die grossen Brände bringen, von 	weitem gesehen, die überraschendsten Lichteffekte",
					"Durch das enge Tal und die Nähe der hohen Berge erhält 	die Gegend von Caracas einen ernsten, düsteren Anstrich, 	besonders in der kühlen Jahreszeit, den Monaten Novem-	ber und Dezember. Die Morgen sind dann ausnehmend kühl","Der Baum, unter dem wir sassen, die leuchtenden Insekten, die in der 	Luft tanzten, die glänzenden Sternbilder im Süden, das alles mahnte uns 	daran, wie weit wir von der Heimat entfernt waren. Wenn nun inmitten 	dieser fremdartigen Natur, aus einer Schlucht herauf das Schellengeläut",
                    "Blickten wir beim Einbruch der Nacht hinaus über die Prärien, die bis zum Horizont 	fortreichen, oder über die grün bewachsene, sanft gewellte Hochebene, so war es uns, 	gerade wie in den Steppen am Orinoko, als sähen wir weit weg den gestirnten Himmel. 	Die letzten Tage unserer Überfahrt waren nicht so günstig, als es das milde Klima und",
                    "Küsten aus der Ferne gesehen, verhalten 	sich wie Wolken, in denen jeder Beobachter 	die Gegenstände erblickt, die seine Einbil-	dungskraft beschäftigen. Die einen hielten",
                    "Die Boote ergriffen die Flucht nach Westen zu, 	und wir sahen uns hier in derselben Verlegen-	heit, wie bei unserer Ankunft auf den Kanarien 	vor der kleinen Insel Graciosa. Niemand an Bo",
                    "Das flache Land, das wir vor uns hatten, stimmte 	nicht zu der Vorstellung, die wir uns von der Insel 	Margarita gemacht. Während man damit beschäftigt 	war, die Angaben der Karten zu vergleichen, ohne",
				    "Die letzten Tage unserer Überfahrt waren nicht so günstig, 	als das milde Klima und die ruhige See uns hoffen liessen. 	Nicht die Gefahren der See störten uns in unserem Ge-	nusse, aber der Keim eines bösartigen Fiebers entwickelte",
                    "Nichts mahnt den Reisenden so auffallend an die ungeheuere Entfernung 	von der Heimat, als der Anblick eines neuen Himmels. Die Gruppierung 	der grossen Sterne, einige zerstreute Nebelflecken, die an Glanz mit der 	Milchstrasse wetteifern, Strecken, die sich durch ihr tiefes Schwarz aus-",
                    "Seit unserem Eintritt in die heisse Zone wurden wir nicht müde, in jeder Nacht die 	Schönheit des südlichen Himmels zu bewundern, an dem, je weiter wir nach Süden 	vorrückten, immer neue Sternbilder vor unseren Blicken aufstiegen. Ein sonderbares 	bis jetzt ganz unbekanntes Gefühl wird in einem rege, wenn man den Aequator zu",
			},
			{
					"directs pour la	santé. Il exis-	tait peu de	médicaments",  // histoire
					"La compréhension et le diag-	nostic des maladies se sont	améliorés, mais sans apporter	de bénéfices",
					"Les travaux de pionniers comme André Vésale	et William Harvey ont remis en cause les	croyances populaires par des preuves	scientifiques.",
					"médiévale. Avec la Renaissance on a assisté à une	augmentation des études expérimentales, principalement	dans le domaine de la dissection et de l'étude du corps.",
					"Peu à peu, la dépendance à l’égard des maîtres du monde antique s’est	encore accrue avec les premiers résultats des observations et des	expériences. La pratique chirurgicale s’est améliorée au cours de la période",
					"qui, en coopération avec le monastère du Mont Cassin, a traduit de nombreux ouvrages	byzantins et arabes. Au XIIe siècle, des universités ont été créées en Italie et ailleurs en	Europe et des facultés de médecine se sont rapidement développées.",
					"Une médecine professionnelle organisée est	réapparue, avec la fondation de l’école de	médecine de Salerne en Italie au XIe siècle",
					"Les connaissances médicales ont été préservées et	mises en pratique dans de nombreuses institutions	monastiques qui s’étaient souvent adjoint un hôpital.",
					"La médecine était exercée localement, alors que le rôle de	la médecine traditionnelle augmentait, avec ce qui restait	des connaissances médicales de l'antiquité.",
					"En Europe occidentale, l'effondrement de l'autorité de l’empire	romain a conduit à l’interruption de toute pratique médicale	organisée.",
					"En France, des facultés de médecine sont créées à l'université de Montpellier en	1220, de Toulouse en 1229. C'est une époque de stagnation de la connaissance	par rapport aux mondes islamique et orthodoxes.",
					"Des épidémies de peste endeuilleront une période du Moyen Âge. En Occident, la médecine est	très dépendante de l'église catholique qui dirige les hôpitaux, asiles et léproseries et régit	l'enseignement dans les universités.",},

			{
					"opgewekt worden, dewijl zij weten das alles, wat hun	ontbreekt om wel te dienen, ligtelijk door eene ge-	meene opmerkzaamheid zal vervuld worden. Onze	Nederlanders in hun element, kunnen dus ten naasten	bij gelijk gesteld worden met de Zwitsers, van jongs	af aan op den wapenhandel afgerigt, te velde. Het",
					"aan boord, haken naar het voorwerp onze begeerte, enz. Wij komen	met één zee aan land, of drijven op Gods genade. Kortom, geen uur	op den dag, dat wij niet varen of bezig met ons getij te kavelen.	Ontstaat er dan een oorlog ter zee, zoo levert zulk een Natie gemak-	kelijk een groot getal menschen, die, anders tot geene krijgsdienst	geschikt zijnde, nogthans door den prikkel der eerzucht daartoe",
					"ruimen Oceaan te zwerven, alwaar zij dan gemeenlijk voor al het overige	geen trage leerlingen zijn. Ik kan niet nalaten hierbij te voegen, dat onze	taal ook de kenteekenen draagt van onze gemeenzaamheid met de zee-	vaart: vooral onder het gemeen en in den dagelijkschen wandel is zij voor	het grootste deel eene taal van zeelieden. Wij wenden het over dezen of	genen boeg, zoeken eene reê, werpen ons anker, klampen elkander",
					"heeft om op eenen zeetogt geen nutteloos gezel te zijn. Geen Nederlandsche boer, die ten	minste niet van loeven en laveeren weet, weinige, die niet geleerd hebben een vaartuig te	bestieren, te gissen hoeveel wind het voeren kan, tegen wind en stroom te roeijen.	Dwarlwinden te voorzien, of zich te redden uit een onverwacht gevaar van zinken of	vergaan. Velen onder hen, in hun geboortsplaats deze zaken lang genoeg voor tijdverdrijf	en spel bijgewoond hebbende, kunnen de verzoeking niet wederstaan van ook eens op den",
					"kleine vaartuigen, waarop de boeren schippers zijn.	Zij onderhouden door dat middel de gemeenschap	van alle steden en dorpen, en hoe onmating deze	vergelijking ook moge schijnen, daartoe wordtin ver-	scheidene opzichten dezelfde vaardigheid, zoo niet	hetzelfde beleid vereischt, dat men van noode",
					"De Nederlanders ontleenen van de voorwerpen, die	hen van jongs af aan omringen, vele denkbeelden en	plooijen, waardoor zij beter geschikt zijn om, zoondra	het hun lusten zal, tot zeelieden gevormd te worden.	Ons land, alom doorsneden met watern, rivieren,	poelen en meeren, krielt waar men zich wende, van",
			},
			{
					"Marcel Pagnol\u00a0:	La gloire de mon père",
					"Mon père, soucieux de l’avancement	de nos études, nous conseilla de	renoncer aux jeux intulines\u00a0: il nous	recommanda l’observation minu-	tieuse des mœurs des insectes,",
					"et de commencer par celles des fourmis car il	voyait en elles le modèle du bon citoyen. C’est	pourquoi le lendemain matin, nous arrachâmes	longuement les herbes et la baouco autour de l’en-	trée principale d’une belle fourmilière. Quand la	place tut bien nette, dans un rayon d’au moins deux	mètres, je réussis à me glisser dans la ciusine\u00a0;",
					"pendant que ma mère et ma tante cueillaient des amandes der-	rière la maison\u00a0; là je volai un grand verre de pétrole, et	quelques allumettes. Les fourmis, qui ne se doutaient de rien,	allaient et venaient en double colonne, comme les dockers sur	la passerelle d’un navire.",
					"Je m’assurai d’abord que personne ne pouvait nous voir, puis je versai lon-	guement le pétrole dans l’orifice principal. Un grand désordre agita la tête de	la colonne, et des dizaines de fourmis remontèrent du font\u00a0: elles couraient	ça et là éperdues, et celles qui avaient une grosse tête ouvraient et	refermaient leurs fortes mandibules, en cherchant l’invisible ennemi.",
					"J'enfonçai alors dans le trou une mèche de papier\u00a0: Paul réclama la gloire d’y mettre le feu,	ce qu’il fit très correctement. Une flamme rouge et fumeuse s’éleva, et nos études com-	mencèrent. Par malheur, les fourmis se révélèrent trop aisément combustibles.	Instantanément foudroyées par la chaleur, elles disparaissaient dans une étincelle. Ce	petit feu d’artifice fut assez plaisant, mais bien court. De plus, après la sublimation des	externes, nous attendîmes en vain la sortie des puissantes légions souterraines,",
					"et l’explosion bruyante de la reine, sur laquelle j’avais compté\u00a0: mais rien ne parut, et il ne resta sous nos	yeux qu’un petit entonnoir noirci par le feu, triste et solitaire comme le cratère d’un volcan éteint.	Cependant, nous fûmes assez vite consolés de cet insuccès par la capture de trois grands	«\u00a0pregadious\u00a0», c’est-a-dire de trois mantes religieuses, qui se promenaient, toutes vertes, sur les	branches vertes d’une verveine\u00a0: beaux sujets pour l’observation scientifique. Papa nous avait dit	(avec une certaine joie laïque) que la mante «\u00a0religieuse\u00a0» était un animal féroce et sans pitié\u00a0;",
					"qu’on pouvait la considérer comme le «\u00a0tigre des insectes\u00a0» et que l’étude de ses mœurs était des plus intéressantes. Je	décidai donc de les étudier, c’est-à-dire que, pour déclencher une bataille entre les deux plus grosses, je les présentai de	fort près l’une de l’autre les griffes en avant. Nous pûmes alors continuer nos études par la constatation du fait que ces	bestioles pouvaient vive sans griffes, puis sans pattes, et même sans une moitié de la tête... Au bout d’un quart d’heure	de ce divertissement si gracieusement enfantin, l’un des champions n’était plus qu’un buste qui, ayant dévoré la tête et le	thorax de l’adversaire, s’attaquait, sans se presser, â la seconde moitié, qui remuait toujours, un peu nerveusement.",
					"Nos jeux furent d’abord la chasse aux cigales, qui suçaient en chantant la sève des amandiers. Les premières nous échappèrent, mais nous fûmes bientôt d’une adresse si efficace	que nous revenions à la maison entourés d’un halo de musique, car nous en rapportions des douzaines qui continuaient à grésiller dans nos poches tressautantes. Il y eut la capture	des papillons, des sphinx à deux queues et aux grandes ailes blanches brodées de bleu, qui lassaient sur mes doigts une poudre d’argent. Pendant plusieurs jours, nous jetâmes des	chrétiens aux lions\u00a0: c’est-à-dire que nous lancions des poignées de petites sauterelles dans la toile endiamantée des grandes araignées de velours jours, striées de raies jaunes\u00a0: elles	les habillaient de soie en quelques secondes, perçaient délicatement un trou dans la tête de la victime, et la suçaient longuement, avec un plaisir de gourmet. Ces jeux enfantins étaient	entrecoupés par des orgies de gomme d’amandier, une gomme rousse comme du miel\u00a0: friandise sucrée, et merveilleusement gluante, mais fortement déconseillée par l’oncle Jules	qui prétendait que cette gomme «\u00a0finirait par nous coller les boyaux\u00a0».",
			},
			{
					"La légende	du Mont Saint-Michel	par Guy de Maupassant",
					"Après quelques années de jeûne, le	Saint s’ennuya de cet état de choses	et pensa à passer un compromis avec	le diable\u00a0: mais la chose n’était guère	facile, Satan tenant à ses moissons.",
					"Il réfléchit pendant six mois\u00a0; puis, un matin, il	s'achemina vers la terre. Le démon mangeait la	soupe devant sa porte quand il aperçut le Saint\u00a0;	aussitôt il se précipita à sa rencontre, baisa le bas	de sa manche, le fit entrer et lui offrit de se rafraîchir.",
					"Après avoir bu une jatte de lait, saint Michel prit la parole\u00a0: «\u00a0Je	suis venu pour te proposer une bonne affaire.\u00a0» Le diable, candi-	de et sans défiance, répondit\u00a0: «\u00a0Ça me va.\u00a0» «\u00a0Voici, Tu me céde-	ras toutes tes terres.\u00a0» Satan, inquiet, voulut parler. «\u00a0Mais...\u00a0» Le	Saint reprit\u00a0: «\u00a0Écoute d'abord. Tu me céderas toutes tes terres.",
					"Je me chargerai de l'entretien, du travail, des labourages, des semences,	du fumage, de tout enfin, et nous partagerons la récolte par moitié.	Est-ce dit\u00a0?\u00a0» Le diable, naturellement paresseux, accepta. Il demanda	seulement en plus quelques-uns de ces délicieux surmulets qu'on	pêche autour du mont solitaire. Saint Michel promit les poissons.",
					"Ils se tapèrent dans la main, crachèrent de côté pour indiquer que l'affaire était faite, et le	Saint reprit\u00a0: «\u00a0Tiens, je ne veux pas que tu aies à te plaindre de moi. Choisis ce que tu pré-	fères\u00a0: la partie des récoltes qui sera sur terre ou celle qui restera dans la terre. «\u00a0Satan	s'écria\u00a0: «\u00a0Je prends celle qui sera sur terre.\u00a0» «\u00a0C'est entendu,\u00a0» dit le saint. Et il s'en alla. Or	six mois après, dans l'immense domaine du diable, on ne voyait que des carottes, des	navets, des oignons, des salsifis, toutes les plantes dont les racines grasses sont bonnes	et savoureuses, et dont la feuille inutile sert tout au plus à nourrir les bêtes.",
					"Satan n'eut rien et voulut rompre le contrat, traitant Saint Michel de «\u00a0malicieux\u00a0». Mais le saint avait	pris goût à la culture ; il retourna retrouver le diable\u00a0: «\u00a0Je t'assure que je n'y ai point pensé du	tout\u00a0; ça c'est trouvé comme ça\u00a0; il n'y a point de ma faute. Et, pour te dédommager, je t'offre de	prendre, cette année, tout ce qui se trouvera sous terre. «\u00a0Ça me va\u00a0», dit Satan. Au printemps	suivant, toute l'étendue des terres de l'Esprit du mal était couverte de blés épais, d'avoines grosses	comme des clochetons, de lins, de colzas magnifiques, de trèfles rouges, de pois, de choux,	d'artichauts, de tout ce qui s'épanouit au soleil en graines ou en fruits.",
					"Satan n'eut encore rien et se fâcha tout à fait. Il reprit ses prés et ses labours et resta sourd à toutes	les ouvertures nouvelles de son voisin. Une année entière s'écoula. Du haut de son manoir isolé, Saint Michel	regardait la terre lointaine et féconde, et voyait le diable dirigeant les travaux, rentrant les récoltes, battant	les grains. Ne pouvant plus duper Satan, il résolut de s'en venger, et il alla le prier à dîner pour le lundi suivant.	«\u00a0Tu n'as pas été heureux dans tes affaires avec moi\u00a0», disait-il, «\u00a0je le sais\u00a0; mais je ne veux pas qu'il reste de	rancune entre nous, et je compte que tu viendras dîner avec moi. Je te ferai manger de bonnes choses.\u00a0»	Satan, aussi gourmand que paresseux, accepta bien vite.",
					"Chaque village de France est placé sous l’invocation d´un saint protecteur, modifié à l’image des habitants. Or Saint Michel veille sur la Basse-Normandie.	Saint Michel, l’ange radieux et victorieux, le porte-glaive, le héros du ciel, le triomphant, le dominateur de Satan. Mais voici comment un paysan, rusé, cauteleux,	sournois et chicanier, comprend et raconte la lutte du grand Saint  avec le diable. Pour se mettre à l'abri des méchancetés du démon, son voisin, Saint Michel construisit	lui-même, en plein Océan, cette habitation digne d’un archange\u00a0; et, seul, en effet, un pareil Saint pouvait se créer une semblable résidence. Mais comme il redoutait	encore les approches du malin, il entoura son domaine de sables mouvants plus perfides que la mer. Le diable habitait une humble chaumière sur la côte\u00a0; mais il possédait	les prairies baignées d’eau salée, les belles terres grasses où poussent les récoltes lourdes, les riches vallées et les coteaux féconds de tour le pays\u00a0; tandis que le	Saint ne régnait que sur les sables. De sorte que Satan était riche, et Saint Michel était pauvre comme un gueux.",
			},
			// Raboliot
			{"Maurice Genevoix\u00a0:	Raboliot",
					"Raboliot replongea sous bois, et tout	de suite se mit à tendre. Il marchait	vite, et ses regards le précédaient. Sa	main droite, tâtonnante, palpait sous le	gilet le dur écheveau qui lui ceignait le	ventre, arrachait un fil d'un coup sec.",
					"Il ne s'arrêtait pas pour le tordre, il pliait le genou	au cours même de sa foulée, et, contre lui faisant	couler le fil, le lissait d'un geste appuyé, si vif que	le métal sifflait dans le velours de la culotte.	Marchant toujours, il nouait «l'oeil» o" +
							"ù jouerait la	boucle\u00a0; il ne regardait pas ce que faisaient ses	doigts, assez savants pour travailler seuls\u00a0;",
					"Il regardait le sol encombré de broussailles, il déchiffrait sur	le terrain, en hâte, un grimoire chargé de sens. Des passées	zigzaguaient, capricieuses, où les lapins boultinaient la	nuit\u00a0; d’autres, s’étirant droit, révélaient les meusses(1) des	lièvres\u00a0; un pied de fauve marquait le talus d’un fossé\u00a0;		(1) passées",
					"une plume vibrait, prisonnière d’une ronce\u00a0; et partout, mêles à l’humus	,végétal, des débris animaux, de menues charognes de rongeurs, des os	frêles comme des arêtes, des crottes, des fientes éparpillées, sollicitaient	les yeux et la cervelle de Raboliot. On n’aurait pu dire qu’il cherchait la	place où il allait tendre\u00a0: le fil une fois passé dans l'œil, la boucle du nœud	coulant s’arrondissait déjà la place qui l’appelait\u00a0;",
					"les doigts de l’homme, déjà, avaient trouvé le baliveau où se nouerait l’engin, et le	nouaient. Et Raboliot était ailleurs, un peu plus loin suivant ses pas. Tous ses gestes cou-	laient, comme le fil arrondi dans l’œil robustement tordu\u00a0; qu’il redressât le buste pour	mieux voir l’inclinât pour poser le collet, une harmonie flexible, jamais rompue, le	conduisait à travers le bois. S’il avait jamais appris à tendre, Raboliot ne se rappelait	quand\u00a0: il savait tendre, voilà tout, il devait savoir de naissance.",
					"Il y a des bracos tâtillons, qui discutent sur la manière de poser, sur le diamètre des boucles, sur la hau-	teur où l’on doit les suspendre\u00a0; il y en qui se demandent s’ils tendront pour le lapin seul, ou pour le	lièvre seul, ou à deux fin, et qui prennent des mesures avec la largeur de leur main. Raboliot ne se	demande rien\u00a0: il marche à travers bois, arrache les fils de laiton noirs à l’écheveau qui s’amincit, plie le	genou, travaille des doigts, se baisse, se relève, et poursuit. A peine est-il passé, des collets sont tendus	qui cette nuit serreront des gorges tièdes\u00a0: là où débouchera un lapin, le collet est à sa mesure\u00a0; si c’est	un lièvre, il fourrera son museau dans une boucle assez large pour lui.",
					"Il y en a partout, dans les «tallées» au milieu de clairières, aux obstacles menus – touffes de bruyères ou branches à ras de	terre – qui obligeront les bêtes à sauter vite au lieu de renifler le vent. Et Raboliot, tandis qu’il pose, n’oublie pas de cintrer	le collet qu’il abandonne, d’un coup de pouce appuyé et glissant, comme d’une goutte d’huile qui lubrifie. Il n’oublie pas, non	Plus, de se garder\u00a0: son attention l’environne et le couvre\u00a0; elle recueille les frémissements du bois, explore, au trou d’une	éclaircie, la plaine brouillée de brume que le soir assombrit peu à peu. Il n’était pas, ce soir-là, très inquiet. Son audace venait	de le trop bien servir\u00a0; une fois de plus, il misait sur elle. Jamais Volat, jamais Tancogne ne le croiraient capable, après les	récentes alertes, de colleter à la Sauvagère\u00a0: la preuve, c’est qu’il n’entendait rien, n’apercevait rien de suspect.",
					"Au soir brun, Raboliot sortit du fourré. Il y avait deux heures qu'il s'y cachait, épiant les bruits épars et le déclin de la lumière. Au mouvement qu’il fit en se levant, un écureuil qui	grignotait une faine, assis sous l’abri de sa queue, le fruit serré dans se deux petites mains, s’envola vers un pin et grimpa le long du tût, à toutes griffes, en poussant un grognement	de porc. Raboliot, à sa ceinture, assujettit le paquet de minces fils de laiton. Rien ne bougeait plus alentour. Il traînait par le bois une bruine incolore qui ruisselait le long de rameaux	et s’égouttait sur les feuilles mortes à petits heurts multipliés. Il s’approcha de la lisière. Toute la plaine était vide, à travers une poussière d’eau qui délavait les formes proches, les	silhouettes d’arbres isolés, et, brouillant les lointains, les dissolvait dans un gris uniforme, triste, où se mêlaient le ciel et la terre.",
			},
            // Jaeger
            {"attack, they seemed to yield	to the weight of the Roman	power, they soon, by a signeal,",
					"filled with a hardy race of barbarians	who despised life when it was separated	from freedom; and though, on the first",
					"The northern countries of Europe scarcely de-	served the expense and labor of conquest.	The forests and morasses of Germany were",
					"sand miles to the south of the tropic; but the heat of	the climate soon repelled the invaders, and protected	the unwarlike natives of those sequested regions.",
					"able treaty, the restitution of the standards and prisoners	which had been taken in the defeat of Crassus. His gen-	erals, in the eearly part of his reign, attempted the reduction	of Ethiopia and Arabia Felix. They marched near a thou-",
					"his counsels, it would be easy to secure every concession which	the safety or the dignity of Home might require frrom the most	formidable barbarians. Instead of exposing his person or his	legions to the arrows of the Parthinians, he obtained, by an honor-",
					"the undertaking became every day more difficult, the event more	doubtful, and the possession more precarious, and less beneficial.	The experience of Augustus added weight to these salutary reflec-	tions, and effectually convinced him that, by the prudent vigor of",
					"reserved for Augustus to relinquish the ambitious design of subduing the	whole earth, and to introduce a spirit of moderation into the public councils.	Inclined to peace by his temper and situation, it was very easy for him to	discover that Rome, in her present exalted situation, had much less to	hope than to fear from the chance of arms; and that, in the prosecution of",
					"the nations of the earth. The principal conquests of the Romans were achieved	under the republic; and the emperors, for the most part, were satisfied with pre-	serving those dominions which had been acquired by the policy of the senate, the	active emulations of the consults, and the martial enthusiasm of the people. The	seven first centuries were filles with a rapid succession of triumphs; but it was",
					"fourscore years, the public administration was conducted by the virtue and abilities of	Nerva, Teajan, Hadrian, and the two Antonines. It is the design of this and of the two	succeeding chapters, to describe the prosperous condition of their empire; and after-	wards, from the death of Marcus Antoninus, to deduce the most important circumstances	of its decline and fall; a revolution which will ever be remembered, and is still felt by",
					"In the second century of the Christian era, the empire of Rome comprehended the fairest	part of the earth, and the most civilized portion of mankind. The frontiers of that extensive	monarchy were guarded by ancient renown and disciplined valor. The gentle but powerful	influence of laws and manners had gradually cemented the union of the provinces. Their	peaceful inhabitants enjoyed and abused the advantages of wealth.",
            },
            // HierNeu
            {"Rhababer",
                    "Erbsensuppe",
            },

 		};
    /**
     * Owning activity, which supplies the device class, licenses, pitch, default visus, viewing
     * distance, the shared work image and the serial output.
     */
    MainActivity myActivity;

    /**
     * The context must be a MainActivity, because the cast throws ClassCastException otherwise;
     * Init may replace it later.
     */
    SpecFliesstext(Context context)
	{
		myActivity = (MainActivity) context;
	}
	
	@Override
	public void Init(Context mContext)
	{
		// Setting lastID to -1 forces the next GetImage to pick the default visus for whatever ID
		// it receives.
		lastID = -1;
		lastTestIndex = -1;
		lastVisusIndex = -1;
		this.mContext = mContext;
		// A null argument keeps the activity from the constructor, but mContext still takes the
		// value given.
		if(mContext != null)
            myActivity = (MainActivity) mContext;

		// The factor is inversely proportional to thePitch. 254/sqrt(8.192E06) is about 0.0887, so
		// a pitch of 0.0887 gives 1.0 and a pitch of 0.1774 gives about 0.5, which halves each
		// bitmap.
		dDeviceFactor = 254.0/Math.sqrt(8.192E06)/myActivity.thePitch;
	}

	/**
	 * Offers a fixed list of six IDs; 21105 is not in it, though GetImage and IndexFromID accept
	 * it. Device class 3 gets an empty array, class 1 gets only the IDs whose license check
	 * returns nonzero, and any other class gets the whole list.
	 */
	@Override
	public int[] GetIDs() {
		final int[] supportedIDs={21005,21205,21305,21405,21505,21605};

		if(myActivity.theDevClass == 3)
		{
            int myIDs[] = new int[0];
            return myIDs;
		}
		if(myActivity.theDevClass==1)
		{
			// Two passes are made: the first counts the licensed IDs so the result can be sized
			// exactly, and the second copies them in list order. For example, if only 21205 and
			// 21505 are licensed, the result is {21205, 21505}.
			int counter=0;
			for(int i=0;i<supportedIDs.length;i++)
				if(myActivity.theLicenses.IsTestLicensed(supportedIDs[i])!=0)
					counter++;
			int []retval=new int[counter];
			counter=0;
			for(int i=0;i<supportedIDs.length;i++)
				if(myActivity.theLicenses.IsTestLicensed(supportedIDs[i])!=0)
				{
					retval[counter]=supportedIDs[i];
					counter++;
				}
			return(retval);
		}
		return(supportedIDs);
	}

	/**
	 * Renders the test for ID into theImage but does not display it; callers do that with Show.
	 * Returns false for an unknown ID, or when device class 2 cannot fit the scaled bitmap.
	 */
	@Override
	public boolean GetImage(Image theImage, int ID)
	{

        // Must agree with IndexFromID, which holds the same ID-to-index mapping; an unknown ID
        // returns before any state changes.
        switch(ID)
        {
            case 21005:
                lastTestIndex = 0;
                break;
            case 21105:
                lastTestIndex = 1;
                break;
            case 21205:
                lastTestIndex = 2;
                break;
            case 21305:
                lastTestIndex = 3;
                break;
            case 21405:
                lastTestIndex = 4;
                break;
            case 21505:
                lastTestIndex = 5;
                break;
            case 21605:
                lastTestIndex = 6;
                break;
            default:
                return(false);
        }

        // On a new ID, picks the column nearest defaultVisus, and the strict comparison keeps the
        // lower column on a tie. In row 3 a default of 450 is 50 from both 400 and 500, so column
        // 4 (400) wins. In row 0 a default of 1100 picks 1000 (error 100) over 1250 (error 150).
        if(lastID != ID)
		{
			int targetVisus = myActivity.defaultVisus;
			lastVisusIndex =0;
			for(int i=0;i<supportedMilliVisus[lastTestIndex].length;i++)
				if((Math.abs(supportedMilliVisus[lastTestIndex][lastVisusIndex]-targetVisus))>
										(Math.abs(supportedMilliVisus[lastTestIndex][i]-targetVisus)))
					lastVisusIndex = i;
		}
		// The ID is recorded only after the search, so later calls with the same ID keep whatever
		// column InterpreteCommand has set.
		lastID = ID;

		theImage.Fill(-1); // clear with white
		
		Bitmap srcBitmap;

		
        // With inScaled false, BitmapFactory keeps the resource at its stored pixel size instead
        // of scaling it for screen density, so the factor below is the only scaling applied.
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inScaled=false;
        // resID shares row and column with supportedMilliVisus, so the decoded bitmap matches the
        // selected visus.
        srcBitmap=BitmapFactory.decodeResource(mContext.getResources(),resID[lastTestIndex][lastVisusIndex], options);


		// the bitmaps are made for a distance of 400
		float factor=(float) (myActivity.GetDist()/400.0f*dDeviceFactor);

		// Example: with GetDist() 600 and dDeviceFactor 1.0 the factor is 1.5, and a 400x300
		// bitmap becomes 600x450. A factor from 0.98 to 1.02 leaves workBitmap null, and the
		// decoded bitmap is drawn unscaled.
		Bitmap workBitmap=null;
		if((factor>1.02)||(factor<0.98))
		try {
			// A factor small enough to truncate a size to zero or below makes createScaledBitmap
			// throw IllegalArgumentException; workBitmap then stays null and the unscaled bitmap
			// is drawn. The true argument turns on filtering while scaling.
			workBitmap=Bitmap.createScaledBitmap(srcBitmap,
					(int) (srcBitmap.getWidth() * factor), (int) (srcBitmap.getHeight() * factor), true);
		}
		catch(Exception e)
		{;}

		if(workBitmap!=null)
		{
			// Only device class 2 rejects a scaled bitmap wider or taller than the target, by
			// sending E1 and returning false. By then lastID and lastVisusIndex are already
			// updated, so InterpreteCommand restores its previous column itself.
			if( ((workBitmap.getWidth()>theImage.GetWidth())||
					(workBitmap.getHeight()>theImage.GetHeight()) ) && (myActivity.theDevClass == 2))
			{
				myActivity.send2Strg("E1\r\n");
				return(false);
			}
			// Insert gets the target's center point, and only the scaled copy is recycled here.
			theImage.Insert(workBitmap,theImage.GetWidth()/2,theImage.GetHeight()/2);
			workBitmap.recycle();
		}
		else
			theImage.Insert(srcBitmap,theImage.GetWidth()/2,theImage.GetHeight()/2);
		return(true);
	}

	/**
	 * In SEP_MIRRORS mode this sends error 2 and returns false; otherwise it renders into the
	 * shared theWorkImage.
	 */
	@Override
	public boolean show(int ID)
	{
		if(myActivity.theSep == MainActivity.SEP_MIRRORS)
		{
			myActivity.sendError2Strg(2);
			return(false);
		}
		// Show is skipped whenever GetImage fails.
		if(!GetImage(myActivity.theWorkImage,ID))
			return(false);
		myActivity.theWorkImage.Show();
		return(true);
	}

	/**
	 * K26 and K28 step one column down or up, and Vd.ddd jumps to the nearest supported visus.
	 * Each re-renders through GetImage with lastID, which keeps the new column because the ID is
	 * unchanged. Returns true when the column changed and Show ran. The table lookups use
	 * lastTestIndex, so a test must be active.
	 */
	@Override
	public boolean InterpreteCommand(String s) {	
		boolean retval=false;
		String myCommand;
		
		myCommand=s;
		// Only the first three characters are checked, so K26 and K28 may carry trailing text; any
		// other K2 command returns false without reaching the V branch.
		if((myCommand.length()>=3)
		 	&&(myCommand.charAt(0)=='K')
		 	&&(myCommand.charAt(1)=='2'))
		{
			if(myCommand.charAt(2)=='6')// keyUp
			{
				// Column 0 holds the smallest visus, so K26 has no effect there.
				if(lastVisusIndex>0)
				{
					lastVisusIndex--;
					GetImage(myActivity.theWorkImage,lastID);
					myActivity.theWorkImage.Show();
					retval=true;
				}
			}
			else
			if(myCommand.charAt(2)=='8')// keyDwn
			{
				// Stops at the row's last column. If GetImage fails, the increment is undone.
				if(lastVisusIndex<(supportedMilliVisus[lastTestIndex].length-1))
				{
					lastVisusIndex++;
					if(GetImage(myActivity.theWorkImage,lastID))
					{
						myActivity.theWorkImage.Show();
						retval=true;
					}
					else
						lastVisusIndex--;
				}
			}
		}
		else
		if(myCommand.length()>=6)
			if((myCommand.charAt(0)=='V')&&(myCommand.charAt(2)=='.'))
			{
				int targetVisus;

				// Digits are read at fixed positions 1, 3, 4 and 5: V1.250 gives
				// 1*1000+2*100+5*10+0 = 1250, and V0.450 gives 450.
				targetVisus=(myCommand.charAt(1)-'0')*1000
								+(myCommand.charAt(3)-'0')*100
								+(myCommand.charAt(4)-'0')*10
								+(myCommand.charAt(5)-'0');
				// pick the supported visus closest to the requested one
		    	int visusError=Math.abs(supportedMilliVisus[lastTestIndex][0]-targetVisus);
		    	int bestIndex=0;
				// Strict less-than keeps the earlier column on ties, so 450 in row 3 gives 400
				// (column 4). A request above the row's maximum lands on the last column: 2000 in
				// row 0 gives 1500.
				for(int i=0;i<supportedMilliVisus[lastTestIndex].length;i++)
					if(Math.abs(supportedMilliVisus[lastTestIndex][i]-targetVisus)<visusError)
					{
						bestIndex = i;
						visusError=Math.abs(supportedMilliVisus[lastTestIndex][i]-targetVisus);
					}
				// The previous column is kept so that a failed GetImage can restore it.
				int oldIndex=lastVisusIndex;
				lastVisusIndex=bestIndex;
				if(GetImage(myActivity.theWorkImage,lastID))
				{
					myActivity.theWorkImage.Show();
					retval=true;
				}
				else
					lastVisusIndex=oldIndex;
			}		
		return(retval);
	}

	/**
	 * Clears all selection state, so GetSerialDesc then omits the visus and text and the next
	 * GetImage picks the default visus again; always returns true.
	 */
	@Override
	public boolean Stop(int ID) {
		lastID=-1;
		lastTestIndex = -1;
		lastVisusIndex = -1;
		return(true);
	}
	@Override
	public boolean CanStart(int ID) {
		return(false);
	}

	@Override
	public boolean Start(Image mImage, int ID) {
		return(false);
	}

	@Override
	public boolean GetStereoImages(Image left,Image right,int ID)
	{
		return(false);
	}

	/**
	 * Builds one report line from character 27 (ESC), a fixed header, lastID padded to five digits
	 * and the test name. Then come '@' and the visus with three decimals, the current column's
	 * plain text and, for rows 3 to 5, a fixed label; CRLF ends the line.
	 */
	@Override
	public String GetSerialDesc()
	{
		// After Stop, lastID is -1, which %05d prints as -0001, and GetName returns an empty name.
		String retval = String.format(Locale.ROOT, "%cS0011000s%05d%s", 27, lastID, GetName(lastID));
		// Locale.US fixes the decimal point, so 1250 prints as @1.250 and 160 as @0.160 whatever
		// the device locale.
		if(lastVisusIndex > -1)
			retval+=String.format(Locale.US,"@%5.3f",(float)supportedMilliVisus[lastTestIndex][lastVisusIndex]/1000.0);
		// The text row runs parallel to the visus row, so the same column selects the string that
		// matches the bitmap.
		if(lastTestIndex > -1)
			retval += text[lastTestIndex][lastVisusIndex];
		// Rows 3, 4 and 5 each have nine columns, and columns 0 to 8 each get their own fixed
		// label; other rows get none.
		if((lastTestIndex == 3)||(lastTestIndex == 4)||(lastTestIndex == 5)) // La gloire, Mont Saint-Michel, Raboliot
			switch(lastVisusIndex)
			{
                case 0:
                    retval += "@W14 (0,1)";
                    break;
                case 1:
                    retval += "@W10 (0,15)";
                    break;
                case 2:
                    retval += "@W8 (0,18)";
                    break;
                case 3:
                    retval += "@W6 (0,24)";
                    break;
                case 4:
                    retval += "@W5 (0,27)";
                    break;
                case 5:
                    retval += "@W4 (0,32)";
                    break;
                case 6:
                    retval += "@W3 (0,37)";
                    break;
                case 7:
                    retval += "@W2 (0,51)";
                    break;
                case 8:
                    retval += "@W1,5 (0,75)";
                    break;
			}

		// CRLF ends the line, as it does for the E1 message sent from GetImage.
		retval+="\r\n";
			return(retval);
	}

	@Override
	public boolean touched(int x, int y) {
		return false;
	}

	/**
	 * Returns the display name for a known ID, and an empty string for any other ID, including -1
	 * after Stop.
	 */
	@Override
	public String GetName(int ID) {

		int idx = IndexFromID(ID);

		if(idx >= 0 )
			return(testName[idx]);
		else
			return("");
	}
	/**
	 * Same mapping as the switch in GetImage: 21005 maps to 0, and each step of 100 adds one, up
	 * to 21605 at 6; any other ID yields -1.
	 */
	private int IndexFromID(int ID)
	{
		int retval = -1;

		switch(ID)
		{
			case 21005:
				retval = 0;
				break;
			case 21105:
				retval = 1;
				break;
			case 21205:
				retval = 2;
				break;
			case 21305:
				retval = 3;
				break;
			case 21405:
				retval = 4;
				break;
			case 21505:
				retval = 5;
				break;
			case 21605:
				retval = 6;
				break;
		}
		return(retval);
	}
}
