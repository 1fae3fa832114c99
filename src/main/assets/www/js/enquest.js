/*
 * Página del cuestionario. Flujo publica el puente MyCls (PhoneGapComunication): de él se toma el
 * HTML que generan las clases P_* y a él se devuelve lo que contesta el usuario, casi siempre con
 * MyCls.showValue(id, valor), que llega a Flujo.setValue.
 */

// Flujo la llama cuando la página está lista. .html() de jQuery ejecuta los <script> del HTML.
function inicializarForm() {
	$('#formulario').html(MyCls.generarDiv());
	ordenables();
}
// Por si Flujo llamó a inicializarForm antes de que se cargase esta página
$(inicializarForm);

function enviar(id, valor) {
	MyCls.showValue(String(id), String(valor));
}

// Flujo.setOnBlur marca así si un texto múltiple queda contestado; el índice de preguntas no se
// genera, así que se marca el div de la pregunta (id = pubpr).
function indiceRespondida(pubpr, obligatoria) {
	$('div[id="' + pubpr + '"]').removeClass('noRespondida').addClass('respondida');
}

function indiceNoRespondida(pubpr, obligatoria) {
	$('div[id="' + pubpr + '"]').removeClass('respondida').toggleClass('noRespondida', obligatoria);
}

function setOnBlur(pubpr) {
	MyCls.setOnBlur(String(pubpr));
}

// El HTML la registra en 'touchstart'; no hace falta nada más.
function onTouchStart() {
}

/*
 * Textos, radios, checks, palabras (selectword) y desplegables. El id es el de la respuesta
 * (pubrr), "t-" + pubrr para el texto de un "otros", o "pubpr|pubrr" en la matriz. En un
 * desplegable (id "n0" o "nK-" + pubpr) Flujo espera el id de la opción elegida, que es su
 * respuesta: en una elección el valor es ese pubrr y en una búsqueda el idbusq.
 */
function getValue(id, valor) {
	var el = document.getElementById(id);
	if (el && el.tagName == 'SELECT')
		id = el.options[el.selectedIndex].id;
	else if (el && el.tagName == 'SPAN')
		marcarPalabra(el);
	else if (el && (el.type == 'checkbox' || el.type == 'radio')) {
		// En un checkbox la respuesta limpia (clean) es un radio y excluye a las demás
		entradas(el.name).filter(el.type == 'radio' ? '[type="checkbox"]' : '[type="radio"]').prop('checked', false);
		mostrarOtros(el.name);
	}
	enviar(id, valor);
}

// Palabra de un selectword: las de un checkbox (clase "mult" + pubpr) se marcan y desmarcan, las
// demás son de respuesta única.
function marcarPalabra(el) {
	if (el.className.indexOf('mult') == 0)
		el.style.backgroundColor = el.style.backgroundColor ? '' : 'lime';
	else {
		$('span[class="' + el.className + '"]').css('background-color', '');
		el.style.backgroundColor = 'lime';
	}
}

// Entradas de la pregunta; P_CheckBoxHTML deja tabuladores tras el pubpr en su name.
function entradas(pubpr) {
	return $('input').filter(function () {
		return $.trim(this.name) == $.trim(pubpr);
	});
}

// Muestra el cuadro de texto de cada "otros" marcado de la pregunta y oculta los demás.
function mostrarOtros(pubpr) {
	entradas(pubpr).each(function () {
		if (this.type == 'checkbox' || this.type == 'radio')
			$('[id="div1-' + this.id + '"], [id="div2-' + this.id + '"], [id="t-' + this.id + '"]').toggle(this.checked);
	});
}

// Fila de un checkbox, cuya entrada está deshabilitada: se marca o desmarca (la limpia, siempre
// se marca, como en Flujo.setValue) y se envía.
function marcarRespuestaCheck(pubrr, pubpr, clean) {
	var el = document.getElementById(pubrr);
	el.checked = clean == 'true' || !el.checked;
	getValue(pubrr, pubrr);
}

// Fila de un groupbutton. Si se pulsó el propio radio, getValue ya lo envió.
function marcarRespuestaRadio(pubrr, pubpr) {
	var el = document.getElementById(pubrr);
	if (!el.checked) {
		el.checked = true;
		getValue(pubrr, pubrr);
	}
}

// Resalta las filas (id "marca" + pubrr) de las respuestas marcadas.
function marcarRespuestaColor() {
	$('[id^="marca"]').each(function () {
		var el = document.getElementById(this.id.substring(5));
		var marcada = el && el.checked;
		this.style.backgroundColor = marcada ? '#E6E6E6' : '';
		this.style.fontWeight = marcada ? 'bold' : '';
	});
}

// Ventana sobre la página; se cierra al tocar fuera.
function dialogo(titulo) {
	cerrarDialogo();
	var caja = $('<div class="dialogo">').append($('<p>').html(titulo));
	$('<div id="velo">').append(caja).appendTo('body').click(function (e) {
		if (e.target == this)
			cerrarDialogo();
	});
	return caja;
}

function cerrarDialogo() {
	$('#velo').remove();
}

function opcion(texto, accion) {
	return $('<div class="opcion">').html(texto).click(function () {
		cerrarDialogo();
		accion();
	});
}

/*
 * Lista táctil del select deshabilitado "n0" + pubpr (elección y autocomplete). lista[0] es el
 * título y el resto las etiquetas de sus opciones, en el mismo orden.
 */
function showlist(pubpr, lista) {
	// Sin esto el clic que sigue al toque caería sobre la lista recién abierta
	if (window.event)
		window.event.preventDefault();
	var select = document.getElementById('n0' + pubpr);
	var caja = dialogo(lista[0]);
	$.each(lista.slice(1), function (i, etiqueta) {
		caja.append(opcion(etiqueta, function () {
			select.selectedIndex = i;
			getValue(select.id, select.value);
		}));
	});
}

/*
 * Fecha ("date"), hora ("time") o ambas ("datetime") de un datepicker (id pubrr) o de una celda
 * de la matriz (id "pubpr|pubrr"). Las reglas leen el valor como "yyyy-MM-dd", "HH:mm" o
 * "yyyy-MM-dd HH:mm"; min y max son fechas "yyyy-MM-dd".
 */
function showDate(tipo, min, max, id, val) {
	var entrada = $('<input>').attr('type', tipo == 'datetime' ? 'datetime-local' : tipo).val(val.replace(' ', 'T'));
	if (tipo == 'date')
		entrada.attr({min: min, max: max});
	else if (tipo == 'datetime')
		entrada.attr({min: min && min + 'T00:00', max: max && max + 'T23:59'});
	dialogo('').append(entrada, opcion('Aceptar', function () {
		var v = entrada.val().replace('T', ' ');
		if (!v)
			return;
		$('[id="' + id + '"]').each(function () {
			if (this.tagName == 'IMG')
				this.src = 'img/calendario_64_verde.png';
			else
				this.value = v;
		});
		enviar(id, v);
	}));
}

/*
 * Cuenta atrás de una pregunta countdown: los div .count + pubrr muestran los segundos que
 * quedan (data-timer). Al llegar a cero o al finalizar se envían a Flujo los que quedan.
 */
var relojes = {};
function countdown(pubrr) {
	var divs = $('.count' + pubrr), bloque = $('#countdown_max' + pubrr);
	var inicial = parseInt(divs.attr('data-timer'), 10) || 0, quedan = inicial;
	function pintar() {
		divs.text(Math.floor(quedan / 60) + ':' + ('0' + quedan % 60).slice(-2));
	}
	function parar() {
		clearInterval(relojes[pubrr]);
		relojes[pubrr] = null;
	}
	function terminar() {
		parar();
		enviar(pubrr, quedan);
	}
	parar();
	bloque.find('.start').click(function () {
		if (!relojes[pubrr])
			relojes[pubrr] = setInterval(function () {
				quedan--;
				pintar();
				if (quedan <= 0)
					terminar();
			}, 1000);
	});
	bloque.find('.pause').click(parar);
	bloque.find('.restart').click(function () {
		parar();
		quedan = inicial;
		pintar();
	});
	bloque.find('.stop').click(terminar);
	pintar();
}

// Fotos: Flujo guarda la ruta de la foto hecha o elegida con setValue(pubrr, ruta).
function loadFoto(pubrr, textoGaleria, textoCamara) {
	dialogo('').append(opcion(textoGaleria, function () {
		loadFotoCustom(pubrr);
	}), opcion(textoCamara, function () {
		takeFoto(pubrr);
	}));
}

function loadFotoSinGaleria(pubrr) {
	takeFoto(pubrr);
}

function loadFotoCustom(pubrr) {
	MyCls.selectPhoto(String(pubrr));
}

function takeFoto(pubrr) {
	MyCls.takePhoto(String(pubrr));
}

function borrarFoto(pubrr) {
	enviar(pubrr, '');
}

function launchQRScanner(pubrr) {
	MyCls.launchQRScanner(String(pubrr));
}

function playVideo(ruta) {
	MyCls.playVideo(ruta);
}

// El icono del vídeo ya indica que se pulsa para verlo.
function showDialogTooltipVideo() {
}

function showDialogAudio(ruta, pubpr, pubrr) {
	dialogo('').append($('<audio controls autoplay>').attr('src', ruta));
}

/*
 * Matriz: la celda "pubpr|pubrr" se envía con valor pubrr, que Flujo.setValueMatriz compara con
 * las respuestas de la subpregunta. El input oculto "hidden" + id guarda si está marcada.
 */
function setValueCheck(id, pubrr, pubpr) {
	var img = document.getElementById(id), marcada = img.src.indexOf('check_on') < 0;
	img.src = marcada ? 'img/check_on.png' : 'img/check_off.png';
	document.getElementById('hidden' + id).value = marcada;
	enviar(id, pubrr);
}

function setValueRadio(id, pubrr, pubpr) {
	$('img[id^="' + pubpr + '|"]').attr('src', 'img/radio_off.png');
	$('input[id^="hidden' + pubpr + '|"]').val('false');
	document.getElementById(id).src = 'img/radio_on.png';
	document.getElementById('hidden' + id).value = 'true';
	enviar(id, pubrr);
}

// Matriz paginada: una subpregunta a la vista (cabecera id pubpr-k, celdas clase colpubpr-k).
function aumentarColumna(total, boton, pubpr) {
	moverColumna(pubpr, 1);
}

function disminuirColumna(boton, pubpr) {
	moverColumna(pubpr, -1);
}

function moverColumna(pubpr, paso) {
	var pag = $('#numpag' + pubpr), partes = pag.text().split('/');
	var actual = parseInt(partes[0], 10) - 1, total = parseInt(partes[1], 10), nueva = actual + paso;
	if (nueva < 0 || nueva >= total)
		return;
	$(document.getElementById(pubpr + '-' + actual)).add('.col' + pubpr + '-' + actual).hide();
	$(document.getElementById(pubpr + '-' + nueva)).add('.col' + pubpr + '-' + nueva).show();
	pag.text((nueva + 1) + '/' + total);
	$('#ant' + pubpr).css('visibility', nueva > 0 ? 'visible' : 'hidden');
	$('#sig' + pubpr).css('visibility', nueva < total - 1 ? 'visible' : 'hidden');
}

// La bombilla muestra u oculta el número de cada respuesta en las celdas.
function showLeyendaMatriz(pubpr) {
	$('.ayuda' + pubpr).toggle();
}

function disableZoom() {
	$('meta[name="viewport"]').attr('content', 'width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no');
}

// Celda de texto de la matriz: crece al pulsarla y vuelve a su ancho al salir (la paginada pasa 0:
// entonces se deja el ancho de la hoja de estilos).
function aumentarInput(id, ancho) {
	$(document.getElementById(id)).css('width', ancho || '').find('input').css('width', ancho || '');
}

var disminuirInput = aumentarInput;

/*
 * Ordenación: se arrastran las respuestas; Flujo.setValue(pubpr, "pubrr,pubrr,...") da a cada
 * una su posición. jQuery UI solo atiende al ratón, así que los toques se le pasan como tal (y al
 * arrastrar no se desplaza la página).
 */
function ordenables() {
	$('ul[id="sortable"]').sortable({
		update: function () {
			enviar($(this).attr('name'), $(this).sortable('toArray').join(','));
		}
	}).on('touchstart touchmove touchend', function (e) {
		var t = e.originalEvent.changedTouches[0];
		var tipo = {touchstart: 'mousedown', touchmove: 'mousemove', touchend: 'mouseup'}[e.type];
		t.target.dispatchEvent(new MouseEvent(tipo, {bubbles: true, cancelable: true, view: window,
			button: 0, buttons: 1, clientX: t.clientX, clientY: t.clientY, screenX: t.screenX, screenY: t.screenY}));
		if (e.type == 'touchmove')
			e.preventDefault();
	});
}

// Listas largas (autocomplete): cuadro que filtra las opciones del select, que queda oculto; al
// elegir una se marca en el select y se lanza su onChange.
$.widget('custom.combobox', {
	_create: function () {
		var select = this.element.hide();
		var entrada = $('<input class="inputs">').insertAfter(select).val(select.find(':selected').text());
		entrada.autocomplete({
			minLength: 0,
			source: function (peticion, respuesta) {
				var texto = peticion.term.toLowerCase();
				respuesta(select.children('option').map(function () {
					var etiqueta = $(this).text();
					return etiqueta.toLowerCase().indexOf(texto) < 0 ? null : {label: etiqueta, option: this};
				}).get());
			},
			select: function (e, ui) {
				ui.item.option.selected = true;
				select.trigger('change');
			}
		}).focus(function () {
			this.select();
			entrada.autocomplete('search', '');
		});
	}
});

function loadAutocomplete(id) {
	$(document.getElementById(id)).combobox();
}
